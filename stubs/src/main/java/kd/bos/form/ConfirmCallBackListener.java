// Stand-in of the host platform's API (not the real platform): whom the host calls back (confirmCallBack) when a confirm box is answered.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
