// Stand-in of the host platform's API (not the real platform): what a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String appId;
    private String pageId;
    private String parentPageId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /** A show parameter for the form named by "formId", the other entries becoming custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : para.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + formId + (customParams.isEmpty() ? "" : " " + customParams)
                + (closeCallBack == null ? "" : " callback " + closeCallBack.getActionId()) + "]";
    }
}
