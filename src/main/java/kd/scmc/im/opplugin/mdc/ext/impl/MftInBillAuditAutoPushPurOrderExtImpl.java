/*
 * Takes the mapping carried in the arguments, adds the pair bookdate to biztime, and returns the
 * result.
 */
package kd.scmc.im.opplugin.mdc.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.im.opplugin.mdc.ext.MftInBillAuditAutoPushPurOrderExt;
import kd.scmc.im.opplugin.mdc.pojo.PropertiesPrepareBeforeArgs;

public class MftInBillAuditAutoPushPurOrderExtImpl implements MftInBillAuditAutoPushPurOrderExt{

	@Override
	public Map<String, String> addPropertiesMapping(PropertiesPrepareBeforeArgs propertiesPrepareBeforeArgs) {
		
		Map<String, String> propertiesMapping = propertiesPrepareBeforeArgs.getPropertiesMapping();
		// A null mapping is replaced by a fresh map, so the result holds only the bookdate entry.
		if(propertiesMapping == null) {
			propertiesMapping = new HashMap<String, String>();
		}
		
		// put replaces any bookdate value already in the map.
		propertiesMapping.put("bookdate", "biztime");
		return propertiesMapping;
	}

}
