/*
 * Writes allocation results back to the difference-share detail table t_im_mdc_shdifsharedetail
 * and provides lookups used around that write-back. The updateDiffShareDetail,
 * updateDiffShareDetailError and updateDetailMsg methods normalise the message, concatenate entry
 * ids into an IN list and hand that list to updateShdifsharedetail or updateErrorShdifsharedetail,
 * which build and run the UPDATE on the scm route. updateSuccessDiffShareDetail builds a success
 * message from bill numbers and goes through the error path with status C. getupdateDetailMap and
 * getSqlId produce the id-to-quantity map and the id list, and checkCloseOrderBookDate tests a
 * record against the closing period.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.utils.OrderBookDateService;

public class BackDiffShareUtil {
	
	private static final Log logger = LogFactory.getLog(BackDiffShareUtil.class);
	
    /**
     * 按分录批量更新分摊明细的分配状态和备注
     */
    public static void updateDiffShareDetail(String errMessage,Map<Long, DynamicObject> subList,String dest,String status) {
    	// Position counter across the map iteration, compared with the map size and with batchsize
    	// to decide when the collected ids are flushed.
    	int i = 0;
    	if(subList.size()>0) {
    		StringBuilder ssql = new StringBuilder();
        	int index = 0;
        	String resStr = errMessage;
        	int batchsize = 10000;
        	// Messages of 255 characters or more keep only their first 200 in the remark column
        	// while the full text goes to fassignremark_tag; a null message becomes "error null"
        	// in both.
        	if(errMessage!=null&&errMessage.length()>=255) {
        		resStr = errMessage.substring(0, 200);
        	}else if(errMessage==null) {
        		resStr = "error null";
        		errMessage = resStr;
        	}
        	List<Object[]> updateList = new ArrayList<>(16);
    		// A single parameter row (status, short remark, full message) is shared by every
    		// flush, so each executeBatch runs the statement once; the ids themselves are inlined
    		// into the SQL text.
    		updateList.add(new Object[] { status, resStr, errMessage});
        	for(Map.Entry<Long, DynamicObject> sMap : subList.entrySet()) {
            	Long key = sMap.getKey();
            	// A flush happens at the last entry and at index 10000; every other key is
            	// appended with a trailing comma, so the flushed string ends without one. For keys
            	// 11, 12, 13 the single flush sends "11,12,13".
            	if (i == subList.size() - 1 || i == batchsize) {
            		index++ ;
            		long eTimeMillis ;
            		long startTimeMillis ;
            		ssql.append(key);
            		startTimeMillis = System.currentTimeMillis();
            		updateErrorShdifsharedetail(ssql.toString(),updateList,status);
            		eTimeMillis = System.currentTimeMillis();
            		logger.info("unAduitOrderInfo" + "--" + "updateDetailMsg"
    						+ "---update--index---" + index + "----" + (eTimeMillis - startTimeMillis));
            		// Starts a fresh id list after each flush so the next statement does not
            		// repeat ids already sent.
            		ssql = new StringBuilder();
            	}else {
            		ssql.append(key);
            		ssql.append(",");
            	}
            	i++;
            }
    	}
    }
    
    /**
     * 按分录批量更新分摊明细的分配状态和备注
     */
    public static void updateDiffShareDetailError(String errMessage,List<Long> subList,String dest,String status) {
    	// An empty list issues no update at all.
    	if(!subList.isEmpty()) {
    		StringBuilder ssql = new StringBuilder();
        	int batchsize = 10000;
        	String resStr = errMessage;
        	if(errMessage!=null&&errMessage.length()>=255) {
        		resStr = errMessage.substring(0, 200);
        	}else if(errMessage==null) {
        		resStr = "error null";
        		errMessage = resStr;
        	}
        	List<Object[]> updateList = new ArrayList<>(16);
			updateList.add(new Object[] { status , resStr, errMessage});
        	int index = 0;
        	// Same flush rule as the map-based variant, applied by list index: the flush happens
        	// at the last index and at index 10000.
        	for(int i = 0;i < subList.size();i++) {
            	long eTimeMillis ;
        		long startTimeMillis ;
            	Long key = subList.get(i);
            	if (i == subList.size() - 1 || i == batchsize) {
            		index++ ;
            		ssql.append(key);
            		startTimeMillis = System.currentTimeMillis();
            		updateErrorShdifsharedetail(ssql.toString(),updateList,status);
            		eTimeMillis = System.currentTimeMillis();
            		logger.info("unAduitOrderInfo" + "--" + "updateDetailMsg"
    						+ "---update--index---" + index + "----" + (eTimeMillis - startTimeMillis));
            		ssql = new StringBuilder();
            	}else {
            		ssql.append(key);
            		ssql.append(",");
            	}
            }
    	}
    }
    
    public static void updateSuccessDiffShareDetail(Map<Object, String> billNos,List<Long> subList,String dest) {
    	// Each bill number is followed by a comma, so bills B1 and B2 give "B1,B2," in the
    	// message; the map keys are not used.
    	StringBuilder sb = new StringBuilder();
    	for(Map.Entry<Object, String> sucmap : billNos.entrySet()) {
    		sb.append(sucmap.getValue());
			sb.append(",");
    	}
    	String resStr = String.format(ResManager.loadKDString("下推生成领料单：%1$s成功。", "BackDiffShareUtil_1", "scmc-mm-mdc", new Object[0]), sb.toString());
        // The return-order destination gets the return wording; any other destination keeps the
        // requisition wording.
        if("im_mdc_mftreturnorder".equals(dest)) {
        	resStr = String.format(ResManager.loadKDString("下推生成退料单：%1$s成功。", "BackDiffShareUtil_2", "scmc-mm-mdc", new Object[0]), sb.toString());
        }
    	// Status C makes updateErrorShdifsharedetail also set fassignnum to factsharenum for these
    	// entries.
    	updateDiffShareDetailError(resStr, subList, dest, "C");
    }
    
    /**
     * 按分录批量更新分摊明细的分配状态和备注
     * @param status  A 时分配数量清零
     */
    public static void updateDetailMsg(String status,Map<Long, BigDecimal> updateMap,Set<Long> auditPkIds,String errorMsg) {
    	logger.info("更新结果信息------" + status);
    	logger.info("auditPkIds.size------" + auditPkIds.size());
    	logger.info("auditPkIds------" + auditPkIds.toString());
    	long startTimeMillis = System.currentTimeMillis();
    	logger.info("unAduitOrderInfo" + "--" + "updateDetailMsg" + "---start-----" + startTimeMillis );
		List<Object[]> updateParam = new ArrayList<>(16);
		String resStr = errorMsg;
    	// Unlike the other two update methods, a null message is passed through here as null in
    	// both remark parameters.
    	if(errorMsg!=null&&errorMsg.length()>=255) {
    		resStr = errorMsg.substring(0, 200);
    	}
    	int batchsize = 10000;
    	// Only a non-empty map reaches the database; only the keys are used, as entry ids, while
    	// the quantity values are ignored.
    	if(!updateMap.isEmpty() && updateMap.size() > 0) {
    		updateParam.add(new Object[] { status , resStr, errorMsg});
        	StringBuilder sb2 = new StringBuilder();
        	int i = 0;
            int index = 0 ;
            for (Map.Entry<Long, BigDecimal> smap : updateMap.entrySet()) {
				if (i == updateMap.size() - 1 || i == batchsize) {
					index++ ;
					long eTimeMillis ;
					sb2.append(smap.getKey());
					startTimeMillis = System.currentTimeMillis();
					updateShdifsharedetail(sb2.toString(),updateParam,status);
					eTimeMillis = System.currentTimeMillis();
					logger.info("unAduitOrderInfo" + "--" + "updateDetailMsg"
							+ "---update--index---" + index + "----" + (eTimeMillis - startTimeMillis));
					sb2 = new StringBuilder();
				}else {
					sb2.append(smap.getKey());
					sb2.append(",");
				}
				i++;
            }
    	}
		long endTimeMillis = System.currentTimeMillis();
		logger.info("unAduitOrderInfo" + "--" + "updateDetailMsg" + "---endTime------" + endTimeMillis );
		logger.info("unAduitOrderInfo" + "----" + "updateDetailMsg" + "----" + "totaltime--" + (endTimeMillis - startTimeMillis) );
	}
    

	/**
	 * Status A additionally zeroes fassignnum; sb is expected to be a comma-separated list of
	 * entry ids placed directly into the IN clause.
	 */
	public static void updateShdifsharedetail(String sb,List<Object[]> updateParam,String status) {
		StringBuilder sbsql = new StringBuilder();
		sbsql.append("update t_im_mdc_shdifsharedetail set fassignstauts=?,");
		if("A".equals(status)) {
			sbsql.append("fassignnum=0,");
		}
		sbsql.append("fassignremark =?,fassignremark_tag =? where fentryid in (");
		sbsql.append(sb);
		sbsql.append(")");
		DB.executeBatch(DBRoute.of("scm"),sbsql.toString(),updateParam);
	}
	
	/**
	 * Status C additionally copies factsharenum into fassignnum; any other status only changes the
	 * status and the two remark columns.
	 */
	public static void updateErrorShdifsharedetail(String sb,List<Object[]> updateParam,String status) {
		StringBuilder ssql = new StringBuilder();
		ssql.append("update t_im_mdc_shdifsharedetail set fassignstauts=?,");
		if("C".equals(status)) {
			ssql.append("fassignnum=factsharenum,");
		}
		ssql.append("fassignremark =?,fassignremark_tag =? where fentryid in (");
		ssql.append(sb);
		ssql.append(")");
		DB.executeBatch(DBRoute.of("scm"),ssql.toString(),updateParam);
	}
    
	/**
	 * 根据退料单id查询来源分录id与数量
	 */
	public static Map<Long, BigDecimal> getupdateDetailMap(Set<Long> auditPkIds){
		Map<Long, BigDecimal> updateMap = new HashMap<>(10);
		// Filters return orders by header id; each returned row corresponds to one entry of those
		// orders.
		QFilter qf = new QFilter("id","in",auditPkIds);
		DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryMftreturnorder", "im_mdc_mftreturnorder", "billentry.srcbillid,billentry.srcbillentryid,billentry.qty", new QFilter[]{qf}, "");
		try {
			for (Row row : queryDataSet) {
				// Keys by source entry id, so if two entries share a source entry, the later row's
				// quantity replaces the earlier one.
				updateMap.put(row.getLong("billentry.srcbillentryid"), row.getBigDecimal("billentry.qty"));
			}
		}finally {
			// The dataset is closed even when reading a row throws.
			if(queryDataSet != null) {
				queryDataSet.close();
			}
		}
		return updateMap;
	}
	
	/**
	 * Joins the map keys with commas and no trailing comma, e.g. keys 5 and 9 give "5,9"; an empty
	 * map gives an empty string.
	 */
	public static String getSqlId(Map<Long, BigDecimal> updateMap) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<Long, BigDecimal> smap : updateMap.entrySet()) {
			if(i == updateMap.size() -1) {
				sb.append(smap.getKey());
			}else {
				sb.append(smap.getKey());
				sb.append(",");
			}
			i ++;
		}
		return sb.toString();
	}
	
    /**
     * 检测是否跨结账期间
     * 
     * @param morder
     * @return true-未跨期间，false-跨期间
     */
    public static Boolean checkCloseOrderBookDate(DynamicObject morder,Map<Long, Date> acctOrgCloseDateMap) {
        // Stays TRUE when the business status is A, when neither closing date is set, or when
        // isIntertemporal reports the dates are not across periods.
        Boolean flag = Boolean.TRUE;
        // 业务状态为 A 时不检测
        if (StringUtils.equals("A", morder.getString("treeentryentity.bizstatus"))) {
            return flag;
        }
        // 对象中存在关账时点，则使用关账时点，否则使用关闭时间替代
        Date closeDate = morder.get("treeentryentity.closebookdate") == null
                ? morder.getDate("treeentryentity.closetime") : morder.getDate("treeentryentity.closebookdate");
        // 关账存在时，验证关账时点使用 是否 跨关账间隔
        if (closeDate != null) {
            Object org = morder.get("org");
            Object inwardept = morder.get("treeentryentity.inwardept");
            // A missing org or inward department is queried as id 0.
            long orgid = org == null ? 0 : (Long)org;
            long inwardeptid = inwardept == null ? 0 : (Long)inwardept;
            // 查询当前关账日
            Date maxBookDate = OrderBookDateService.queryMaxBookDate(orgid, inwardeptid,
                    new HashMap<>(), acctOrgCloseDateMap);
            // 使用关账日和当前关账时点 判断是否跨期间
            if (OrderBookDateService.isIntertemporal(closeDate, maxBookDate)) {
                flag = Boolean.FALSE;
            }
        }
        return flag;
    }
}
