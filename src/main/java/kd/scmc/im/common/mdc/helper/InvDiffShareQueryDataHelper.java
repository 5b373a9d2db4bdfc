/*
 * Builds a PluginProxy for the IMftBackDiffShareQueryExt extension point keyed
 * IM_DIFFSHAREQUERY_EXT, creating a new MftBackDiffShareQueryExt as the default implementation on
 * each call.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackDiffShareQueryExt;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.MftBackDiffShareQueryExt;

public class InvDiffShareQueryDataHelper {
    public static PluginProxy<IMftBackDiffShareQueryExt> genExtPluginProxy() {
        IMftBackDiffShareQueryExt extPluginClass = new MftBackDiffShareQueryExt();
        return PluginProxy.create(extPluginClass, IMftBackDiffShareQueryExt.class, "IM_DIFFSHAREQUERY_EXT", null);
    }
}
