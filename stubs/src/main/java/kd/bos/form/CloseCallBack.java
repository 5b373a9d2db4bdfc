// Stand-in of the host platform's API (not the real platform): whom the host calls back (closedCallBack) when a shown form closes.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
