// Stand-in of the host platform's API (not the real platform): application parameters, read from
// the in-memory store: host_appparam objects {appid, org, <parameter>: value, ...}. The row of the
// org is used, else the row with no org (org 0); values read as the kinds declared for host_appparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.host.Values;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The parameters of the app for the org (parameter name to value); empty when none is stored. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject found = null;
        long org = param.getOrgId() == null ? 0L : param.getOrgId();
        for (DynamicObject o : Store.get().all("host_appparam")) {
            if (!String.valueOf(param.getAppId()).equals(o.getString("appid"))) {
                continue;
            }
            long rowOrg = Values.toLong(o.values().get("org"));
            if (rowOrg == org) {
                found = o;
                break;
            }
            if (rowOrg == 0L && found == null) {
                found = o;
            }
        }
        Map<String, Object> m = new HashMap<>();
        if (found != null) {
            for (Map.Entry<String, Object> e : found.values().entrySet()) {
                String k = e.getKey();
                if (!"id".equals(k) && !"appid".equals(k) && !"org".equals(k)) {
                    m.put(k, Values.plain(found.get(k)));
                }
            }
        }
        return m;
    }

    /** Whether error messages may carry stack traces: not in the stand-in. */
    public static boolean isShowStackTrace() {
        return false;
    }
}
