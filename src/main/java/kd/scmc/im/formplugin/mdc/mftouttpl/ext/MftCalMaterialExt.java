/*
 * Default implementation of the pick-status extension point: it logs one line and leaves every
 * argument unchanged.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MftCalMaterialExt implements IMftCalMaterialExt {
	
	private static final Log logger = LogFactory.getLog(MftCalMaterialExt.class);
	@Override
	public void setMftOrderPickStatus(Map<String, DynamicObject> transactiontypeMap,
			DynamicObject order, List<Map<String, Object>> stockentry, DynamicObjectCollection col,
			DynamicObject entry) {
		logger.info("计算领料套数二开扩展点-----");
		
		
		
	}

}
