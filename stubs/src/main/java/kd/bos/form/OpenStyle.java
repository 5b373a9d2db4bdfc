// Stand-in of the host platform's API (not the real platform): where a shown form opens.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
