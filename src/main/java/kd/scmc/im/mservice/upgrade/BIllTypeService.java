/*
 * An upgrade step that brings the bill parameter rows of six fixed forms in line with a template.
 * For each form it counts rows in T_BAS_BILLPARAMETER. With no row it inserts the whole template
 * JSON; otherwise it parses the stored JSON, forces _Type_ and onlyrunconditionrule, and writes it
 * back. After either write it evicts the form's entries from the local SYSTEM_PARAMETER cache and
 * from ParameterCache. Each write runs in its own new transaction, and a failure on one form is
 * logged while the others still run.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 修复单据参数
 */
public class BIllTypeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(BIllTypeService.class);

	/**
	 * The version, iteration, route and file arguments are not read, and the repair always runs
	 * with null params.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey, String sqlFileName) {
	  	 return repaireBillType(null);
	}


	/**
	 * The result starts as successful and turns false only when an exception is caught and logged.
	 * params is passed along but never read.
	 */
	public UpgradeResult repaireBillType(Map<String, Object> params){
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		this.repaireLogic(params,result);
		return result;
	}

	private void repaireLogic(Map<String, Object> params,UpgradeResult result){
		// An exception on one bill is logged and marks the result unsuccessful; bills after the
		// failing one are still processed.
		try {
			List<String> repairBills = new ArrayList<>();
			repairBills.add("im_mdc_mftomreqapplybill");
			repairBills.add("im_mdc_mftreturnapplybill");
			repairBills.add("im_mdc_mftproorder");
			repairBills.add("im_mdc_mftfeedorder");
			repairBills.add("im_mdc_mftreturnorder");
			repairBills.add("im_mdc_mftmanuinbill");
			// The full template is written only when a form has no row yet. Existing rows keep
			// their other settings and have just two keys overwritten.
			String json = "{\"showmodal\":false,\"linkquerylayoutconfig\":\"\",\"submitandaudit\":false,\"onlyrunconditionrule\":true,\"showsearch\":false,\"showtipduration\":3,\"flexpropgroups\":16,\"printrulelog\":false,\"printconditionvalue\":\"\",\"writebackreport\":false,\"pushdrawlayoutconfig\":\"\",\"exchangemainorg_clearbill\":true,\"searchorforfast\":true,\"isenabled\":false,\"isenablesignorg\":false,\"reportstarttime\":\"2024-10-17 09:16:20\",\"bosentryserverfiltersort\":false,\"default_showreport\":false,\"checkexportencrypt\":false,\"_Type_\":\"bos_billparametertpl\",\"secondfield\":\"billno\",\"maxreturndata\":100000,\"f7listformat\":\"name\",\"mul_lan_input_setting\":{\"action\":\"setnull\"},\"linkquerylayoutconfigdata\":\"\",\"recursionapplylock\":true,\"isscrollload\":true,\"primaryfield\":\"billno\",\"softdelete\":false,\"openbillnopagecache\":false,\"listcolumnbasedatafilter\":true,\"isenabledtree\":true,\"searchtype\":\"1\",\"pagesize\":\"10\",\"sortorder\":{\"action\":\"setnull\"},\"daterecycletype\":false,\"iconfield\":{\"action\":\"setnull\"},\"saverecord\":false,\"defaultsort\":true,\"import_entry_number_limit\":20000,\"checkdownloadencrypt\":false,\"wholeconvert\":false,\"resultfrompopupreport\":false,\"billuniquekeys\":{\"action\":\"setnull\"},\"maxpagesize\":\"1000\",\"opbatchcount\":100,\"pushdrawlayoutconfigdata\":\"\",\"opexecutelog\":false,\"reportendtime\":\"2024-10-17 09:21:20\",\"pagerow\":\"20\",\"retainspace\":false,\"showprogressrowcount\":10,\"pushbatchnumbers\":false,\"listfilterbasedatacontrol\":true,\"isviewbill\":false,\"printcondition\":\"\",\"boscarryadminorg\":true,\"enablescheme\":true}";
			for (String fromId : repairBills) {
				try {
					this.saveBillParameter(fromId,json);
				}catch (Exception e){
					result.setSuccess(false);
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}catch (Exception e){
			result.setSuccess(false);
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error(errMsg);
		}
	}

	public void saveBillParameter(String formId,String jsonData) {
		String sql = "SELECT count(*) FROM T_BAS_BILLPARAMETER WHERE FFORMID=?";
		List<SqlParameter> params = new ArrayList<>(10);
		params.add(new SqlParameter(":FFORMID", 12, formId));

		// 查询单据参数表中是否存在
		DynamicObjectCollection count = SingleORM.query((DynamicObjectType) null, sql, params.toArray(new SqlParameter[params.size()]));

		// The first column of the count row is read. A null or empty result counts as zero and
		// leads to an insert.
		if (count == null || count.isEmpty() || count.get(0).getLong(0) == 0) {
			// 不存在，计数为0，则执行insert语句，使用JSON内全量数据
			sql = "INSERT INTO T_BAS_BILLPARAMETER (FFORMID, FDATA) VALUES (?, ?)";
			// Appending FDATA after FFORMID matches the column order of the INSERT.
			params.add(new SqlParameter(":FDATA", 12, jsonData));
			// The insert passes true, which runs DB.update, while the update branch below passes
			// false, which runs DB.execute.
			saveOrUpdateParam(params, sql, true);
		} else {
			// 查询formid与data两个字段，拿到对应的map结果
			sql = "SELECT fformid,fdata FROM T_BAS_BILLPARAMETER WHERE FFORMID=?";
			DynamicObjectCollection datas = SingleORM.query((DynamicObjectType) null, sql, params.toArray(new SqlParameter[params.size()]));
			// The count was above zero, so a first row exists. If it is null, the method returns
			// before any write or cache eviction.
			DynamicObject data = datas.get(0);
			if (Objects.isNull(data)) {
				return;
			}
			String dataStr = data.getString("fdata");
			JSONObject jsonObject = JSONObject.parseObject(dataStr);
			// 给_Type_赋固定值
			jsonObject.put("_Type_", "bos_billparametertpl");
			jsonObject.put("onlyrunconditionrule",Boolean.TRUE);
			// 执行update语句，更新data结果
			sql = "UPDATE T_BAS_BILLPARAMETER SET FDATA = ? WHERE FFORMID=?";
			// Putting FDATA at index 0 gives the order FDATA, FFORMID, which matches the UPDATE's
			// placeholders.
			params.add(0, new SqlParameter(":FDATA", 12, jsonObject.toString()));
			saveOrUpdateParam(params, sql, false);
		}
		// 只要出现增量或覆盖更新操作，执行单据参数缓存清除
		removeBillParameter(formId);
		// 清除单据参数缓存
		ParameterCache.removeBillParamCache(formId);
	}

	/**
	 * Removes two keys from the account's local cache. One is the language-specific key built with
	 * the current request's language tag; the other is the object key, for example
	 * BillParam_Obj_im_mdc_mftproorder.
	 */
	public static void removeBillParameter(String entityNumber) {
		LocalMemoryCache localMemoryCache = getLocalCache(CacheKeyUtil.getAcctId());
		localMemoryCache.remove(new String[]{genBillParamCacheKey(entityNumber)});
		localMemoryCache.remove(new String[]{genBillParamDynamicObjectCacheKey(entityNumber)});
	}

	private static String genBillParamCacheKey(String entityNumber) {
		return "BillParam_" + entityNumber + "_" + RequestContext.get().getLang().getLangTag();
	}

	private static String genBillParamDynamicObjectCacheKey(String entityNumber) {
		return "BillParam_Obj_" + entityNumber;
	}

	/**
	 * Looks up or creates the account's SYSTEM_PARAMETER local memory cache, passing the given
	 * timeout and size settings.
	 */
	private static LocalMemoryCache getLocalCache(String acctId) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(43200);
		info.setMaxMemSize(10000);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "SYSTEM_PARAMETER", info);
	}

	/**
	 * The statement runs under a handle from TX.requiresNew, which the finally block closes even
	 * if the statement throws. isUpdate chooses DB.update over DB.execute, both on the basedata
	 * route.
	 */
	public static void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate) {
		TXHandle txHandle = TX.requiresNew();
		try {
			if (isUpdate) {
				DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
			} else {
				DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
			}
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
	}
}
