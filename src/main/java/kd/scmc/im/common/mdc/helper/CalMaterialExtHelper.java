/*
 * Builds a PluginProxy for the IMftCalMaterialExt extension point keyed IM_MFTCALMATERIAL_EXT,
 * creating a new MftCalMaterialExt as the default implementation on every call.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.extplugin.PluginProxy;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftCalMaterialExt;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.MftCalMaterialExt;

public class CalMaterialExtHelper {
    public static PluginProxy<IMftCalMaterialExt> genExtPluginProxy() {
        IMftCalMaterialExt extPluginClass = new MftCalMaterialExt();
        return PluginProxy.create(extPluginClass, IMftCalMaterialExt.class, "IM_MFTCALMATERIAL_EXT", null);
    }
}
