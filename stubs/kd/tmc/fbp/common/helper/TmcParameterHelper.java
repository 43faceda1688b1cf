/*
 * Stand-in for the foundation library's TmcParameterHelper: app parameters per app, org and key,
 * set by the host side. An unset parameter is Boolean.FALSE.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

public class TmcParameterHelper {
    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    public static Object getAppParameter(String appId, long orgId, String key) {
        return PARAMETERS.getOrDefault(appId + "/" + orgId + "/" + key, Boolean.FALSE);
    }

    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        PARAMETERS.put(appId + "/" + orgId + "/" + key, value);
    }
}
