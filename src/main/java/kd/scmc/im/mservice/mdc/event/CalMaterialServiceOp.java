/*
 * Gathers the inputs for a material calculation over a set of order ids and passes them to
 * MftOrderCalMaterialUtils.calMaterial. The mode code picks a fixed set of entity and table names.
 * The order entry table yields unit ids, which are resolved to precision strings. The orders are
 * loaded with their transaction types, and those transaction type records are then loaded and
 * keyed by id. The constructor must set the id sets, mode and flag before invoke runs, and every
 * query happens inside invoke.
 */
package kd.scmc.im.mservice.mdc.event;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.mdc.mftouttpl.MftOrderCalMaterialUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @param manuid  生产订单Id
 * @param manuEntryid 生产订单分录
 * @param typeNumber 模式编号
 */
public class CalMaterialServiceOp {
	private static final Log logger = LogFactory.getLog(CalMaterialServiceOp.class);
	/**
	 * The constructor replaces these defaults and assigns the caller's sets by reference, so
	 * invoke reads the caller's own set objects.
	 */
	private Set<String> manuEntryidSet = new HashSet<>(20);
	private Set<String> manuidSet = new HashSet<>(20);
	private String modetype ="";
	private Boolean autoflag = Boolean.TRUE;

	/**
	 * Any isautoflag other than "0" leaves autoflag TRUE, including null. For example, "1" or null
	 * gives TRUE and "0" gives FALSE.
	 */
	public CalMaterialServiceOp(Set<String> manuid,Set<String> manuEntryid,String typeNumber, String isautoflag){
		this.manuEntryidSet = manuEntryid;
		this.manuidSet = manuid;
		this.modetype = typeNumber;
		this.autoflag = Boolean.TRUE;
		if("0".equals(isautoflag)){
			this.autoflag = Boolean.FALSE;
		}
	}

	/**
	 * With no order ids the loading block is skipped, but calMaterial still runs and receives
	 * empty unit, transaction-type and source maps.
	 */
	public void invoke() {
		Set<String> basunitList= new HashSet<>(20);
		Map<String, String> entityMap = getMftModeEntity();
		Map<String, DynamicObject> srcMap = Maps.newHashMap();
		Set<Long> transactiontypeList= new HashSet<>(20);
		Map<String, String> measureunitData = Maps.newHashMap();
		Map<String, DynamicObject> transactiontypeMap = Maps.newHashMap();
		if (!manuidSet.isEmpty() && manuidSet.size()>0) {
			basunitList = this.getMaterialUnitData(this.manuidSet,entityMap.get("tableName"));
			measureunitData = CalMaterialServiceOp.getMeasureunitData(basunitList);
			// NumberUtils.toLong turns each id string into a Long, so a non-numeric id becomes 0
			// instead of throwing.
			QFilter[] filters = new QFilter[]{new QFilter("id", "in", this.manuidSet.stream().map(NumberUtils::toLong).collect(Collectors.toList()))};
			DynamicObject[] loadList = BusinessDataServiceHelper.load(entityMap.get("orderEntity"), this.selectMftOrderColumn(), filters);
			for (DynamicObject morder : loadList) {
				// Source orders are keyed by bill number, so a later order with the same billno
				// replaces the earlier one.
				srcMap.put(morder.getString("billno"), morder);
				DynamicObject transactiontype = morder.getDynamicObject("transactiontype");
				if (transactiontype != null) {
					// The cast requires the transaction type's primary key to be a Long. Orders
					// without a transaction type add nothing here.
					Long transactiontypeId = (Long)transactiontype.getPkValue();
					transactiontypeList.add(transactiontypeId);
				}
			}

			if (!transactiontypeList.isEmpty() && transactiontypeList.size()>0) {
				QFilter[] filters1 = new QFilter[]{new QFilter("id", "in", transactiontypeList)};
				// Only id, isvolcal, controlscope and isautoclose are loaded, and the map below is
				// keyed by the id's string form.
				DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isvolcal,controlscope,isautoclose", filters1);
				transactiontypeMap = new HashMap<>(16);

				for (DynamicObject trans : transList) {
					transactiontypeMap.put(trans.getPkValue().toString(), trans);
				}
			}
		}
		// This target name stays the same in every mode, while the mode-specific reqoutEntity
		// reaches calMaterial inside entityMap.
		String targetName = "im_mdc_mftproorder";
		MftOrderCalMaterialUtils.calMaterial(measureunitData, transactiontypeMap, this.manuidSet, this.manuEntryidSet, srcMap, this.autoflag, targetName, entityMap);
	}

	/**
	 * Mode "2" alone selects the om_ names with im_mdc_omoutbill. Modes "7" and "9" select the
	 * pom_mro and prop_ names. Mode "1" and any other value, including the empty default, get the
	 * same pom_ names.
	 */
	private Map<String, String> getMftModeEntity() {
		Map<String, String> entityMap = new HashMap<>(20);
		switch (modetype) {
			case "1":
				entityMap.put("transactEntity", "mpdm_transactproduct");
				entityMap.put("tableName", "t_pom_mftorderentry");
				entityMap.put("reqoutEntity", "im_mdc_mftproorder");
				entityMap.put("orderEntity", "pom_mftorder");
				entityMap.put("stockEntity", "pom_mftstock");
				break;
			case "2":
				entityMap.put("transactEntity", "mpdm_transactproduct");
				entityMap.put("tableName", "t_om_mftorderentry");
				entityMap.put("reqoutEntity", "im_mdc_omoutbill");
				entityMap.put("orderEntity", "om_mftorder");
				entityMap.put("stockEntity", "om_mftstock");
				break;
			case "7":
				entityMap.put("transactEntity", "mpdm_transactproduct");
				entityMap.put("tableName", "t_pom_mroorderentry");
				entityMap.put("reqoutEntity", "im_mdc_mftproorder");
				entityMap.put("orderEntity", "pom_mroorder");
				entityMap.put("stockEntity", "pom_mrostock");
				break;
			case "9":
				entityMap.put("transactEntity", "mpdm_transactproduct");
				entityMap.put("tableName", "t_prop_mftorderentry");
				entityMap.put("reqoutEntity", "im_mdc_mftproorder");
				entityMap.put("orderEntity", "prop_mftorder");
				entityMap.put("stockEntity", "prop_mftstock");
				break;
			default:
				entityMap.put("transactEntity", "mpdm_transactproduct");
				entityMap.put("tableName", "t_pom_mftorderentry");
				entityMap.put("reqoutEntity", "im_mdc_mftproorder");
				entityMap.put("orderEntity", "pom_mftorder");
				entityMap.put("stockEntity", "pom_mftstock");
		}
		return entityMap;
	}

	/**
	 * One placeholder is built per id, so three ids give "?,?,?", and the ids are bound as Longs.
	 * The caller must pass a non-empty set, and invoke calls this only then. Only funit is
	 * collected, and the Set keeps each unit id once.
	 */
	private Set<String> getMaterialUnitData(Set<String> orderList, String tableName) {
		Set<String> unitList = new HashSet<>();
		StringBuilder msb = new StringBuilder();
		List<Object> sqlParams = new ArrayList<>(orderList.size());
		int index =0;
		for (String materialId : orderList) {
			index += 1;
			// ids are bound as parameters instead of being concatenated into the SQL
			sqlParams.add(NumberUtils.toLong(materialId));
			if (index == orderList.size()) {
				msb.append("?");
			} else {
				msb.append("?").append(",");
			}
		}
		// tableName is concatenated into the SQL rather than bound, so it must be one of the fixed
		// names from getMftModeEntity.
		String queryMainSql = "select fid,funit,fbaseunit from " + tableName + " where fid in (" + msb + ") ";
		DataSet queryMainData = DB.queryDataSet("queryunitData",new DBRoute("scm"),queryMainSql, sqlParams.toArray());
		try {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String fbaseunit = row.getString("fbaseunit");
				String unit  = row.getString("funit");
				unitList.add(unit);
			}
		} finally {
			if (queryMainData != null){
				queryMainData.close();
			}
		}
		return unitList;
	}

	public static Map<String, String> getMeasureunitData(Set<String> unitList) {
		Map<String, String> map = new HashMap<>();
		if (unitList.isEmpty()) {
			return map;
		}
		int index =0;
		StringBuilder msb = new StringBuilder();
		List<Object> sqlParams = new ArrayList<>(unitList.size());
		for (String unitId : unitList) {
			index += 1;
			sqlParams.add(NumberUtils.toLong(unitId));
			if(index == unitList.size()){
				msb.append("?");
			}else {
				msb.append("?").append(",");
			}
		}
		String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where  fid in (" + msb + ") ";
		// Measure units are read through DBRoute.base, while the order entries above use the scm
		// route.
		DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql, sqlParams.toArray());
		try {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String precision = row.getString("fprecision");
				String precisiontype = row.getString("fprecisiontype");
				map.put(fid,precision+"@@"+precisiontype);
			}
		} finally {
			if(queryMainData!=null){
				queryMainData.close();
			}
		}
		return map;
	}

	/**
	 * The tree-entry fields come with each loaded order, and invoke passes those orders to
	 * calMaterial through srcMap.
	 */
	private String selectMftOrderColumn() {
		return "billno,transactiontype,treeentryentity.producttype,treeentryentity.qty,treeentryentity.pid,treeentryentity.baseqty,treeentryentity.unit,treeentryentity.baseunit,treeentryentity.pickstatus,treeentryentity.pickingpairs";
	}
}
