/*
 * Looks up one application parameter for an organization. The application id is the text of the
 * form id before its first underscore, or the whole id when it has none. Returns null when no
 * parameter map comes back.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.scmc.im.common.mdc.utils.AppParameterUtils;

/**
 * 应用参数查询
 */
public class AppParameterHelper {

    /**
     * 取单据所属应用在组织下的参数值。单据所属应用取单据标识的应用前缀（如 im_mdc_mftproorder 属 im），
     * 无此参数时返回null
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        String appId = formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId;
        Map<String, Object> params = AppParameterUtils.getAppParameterMap(appId, orgId);
        return params == null ? null : params.get(key);
    }
}
