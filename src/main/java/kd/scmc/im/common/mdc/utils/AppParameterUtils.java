/*
 * Loads an application's parameter map for one organization from the system parameter cache.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 应用参数获取工具类
 **/
public class AppParameterUtils {
    
    public static Map<String, Object> getAppParameterMap(String appid, Long orgId) {
        // Keyed by app id and org id, with 0L as the third argument.
        AppParam appParam = new AppParam(appid, orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }
}
