/*
 * Returns a copy of the production organization's POM application parameters in which the two
 * change-control flags are false when absent.
 */
package kd.scmc.im.opplugin.mdc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.im.common.mdc.consts.MMCAppConst;
import kd.scmc.im.common.mdc.utils.AppParameterUtils;

/**
 * 生产工单（pom）应用参数
 */
public class MPDMMftGenStocksUtils {

    /**
     * 生产组织的生产工单应用参数；组件清单变更、工单变更的业务执行管控参数未设置时按否
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String formId) {
        Map<String, Object> params = AppParameterUtils.getAppParameterMap(MMCAppConst.POM, orgId);
        Map<String, Object> result = params == null ? new HashMap<>(16) : new HashMap<>(params);
        // putIfAbsent keeps a stored true or false; only a missing key, or one mapped to null,
        // becomes false.
        result.putIfAbsent("ismftstockctrlbusexe", Boolean.FALSE);
        result.putIfAbsent("ismftorderctrlbusexe", Boolean.FALSE);
        return result;
    }
}
