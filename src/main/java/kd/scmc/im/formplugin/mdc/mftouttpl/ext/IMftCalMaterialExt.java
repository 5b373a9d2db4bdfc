package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Extension point used while computing production order picking status. It returns nothing, so any
 * result must be written into the objects passed in.
 */
public interface IMftCalMaterialExt {
	
	/**
	 * 计算领料订单提供扩展点
	 * 
	 * 
	 * customExtPoint 计算领料订单提供扩展点
	 * 
	 * @param transactiontypeMap 出入库事务类型
	 * @param entryentity 生产订单分录
	 * @param stockentry 产品对应的物料 
	 * @param materialentity 领料订单产品分录行
	 * @param entry 领料订单物料分录行
	 */
	void setMftOrderPickStatus(Map<String, DynamicObject> transactiontypeMap,DynamicObject entryentity,List<Map<String,Object>> stockentry,DynamicObjectCollection materialentity,DynamicObject entry);

}
