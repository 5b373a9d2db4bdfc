// Stand-in of the host platform's API (not the real platform): ready-made show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId("bos_listf7");
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
