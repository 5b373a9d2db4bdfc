/*
 * Extension point that returns property mappings built from the prepare-before arguments.
 */
package kd.scmc.im.opplugin.mdc.ext;

import java.util.Map;

import kd.scmc.im.opplugin.mdc.pojo.PropertiesPrepareBeforeArgs;

public interface MftInBillAuditAutoPushPurOrderExt {

	public Map<String, String> addPropertiesMapping(PropertiesPrepareBeforeArgs propertiesPrepareBeforeArgs);
}
