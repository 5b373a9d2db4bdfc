/*
 * Supplies inventory balance rows for material-issue difference sharing from one of two sources
 * chosen by form fields. When "isinvtime" is set and "invtime" lies before the current moment, it
 * builds a one-day ReqParam limited to the form's org and the passed filters and runs the report
 * query. Otherwise it queries im_inv_realbalance directly, adding a non-zero quantity filter
 * unless "iscontainszeroinsinv" is set.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl.ext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.report.algox.util.ImReportQueryHelper;
import kd.scmc.im.report.algox.util.ReqParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MftBackDiffShareQueryExt implements IMftBackDiffShareQueryExt {

	private static final Log logger = LogFactory.getLog(MftBackDiffShareQueryExt.class);
	
	@Override
	public DataSet queryImReport(List<QFilter> invQfilter, IDataModel model) {
		logger.info("领料差异分摊标准查询即时库存-----"+invQfilter);
		Date now = new Date();
		Boolean isinvtime = (Boolean) model.getValue("isinvtime"); 
		DynamicObject org1 = (DynamicObject) model.getValue("org");
		Date invtime = (Date)model.getValue("invtime");
		logger.info("领料差异分摊标准查询即时库存isinvtime-----"+isinvtime+"---invtime---"+invtime);
		// The time-point branch runs only when the flag is true and invtime is strictly earlier
		// than now; an invtime equal to or later than now falls through to the real-time balance
		// query.
		if(isinvtime && now.after(invtime)) {
			/*日期格式化*/
			String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(invtime);
			ReqParam param = new ReqParam();
			param.setBeginDate(formattedDate);
			param.setEndDate(formattedDate);
			// The org filter starts the chain and each passed filter is ANDed onto it.
			QFilter qfilter = new QFilter("org","in",org1.getPkValue());
			for(QFilter qf : invQfilter) {
				qfilter.and(qf);
			}
			param.setqFilter(qfilter);
			logger.info("领料差异分摊标准查询时点库存qfilter-----"+qfilter);
			List<Long> orgIds = new ArrayList<Long>(2);
			orgIds.add(org1.getLong("id"));
			param.setOrgIds(orgIds);
			DataSet query = ImReportQueryHelper.query(param);
			query.print(true);
			return query;
		}else {
			Boolean isContainsZeroInsInv = (Boolean) model.getValue("iscontainszeroinsinv");
			// The extra filter is added to the caller's own list, which therefore grows by one
			// element.
			if(!isContainsZeroInsInv) {
				invQfilter.add(addInvAccNotZeroFilter());
			}
			logger.info("领料差异分摊标准查询即时库存22-----"+invQfilter);
			DataSet query = QueryServiceHelper.queryDataSet(
					// 设置操作属性key
					"query_im_inv_realbalance",
					// 指定操作的对象
					"im_inv_realbalance",
					// 指定需要查询的字段
					getInvrealbalanceSelects(),
					// 指定过滤条件
					invQfilter.toArray(new QFilter[invQfilter.size()]),
					// 不指定排序
					null);
			return query;
		}
		
		
	}
	
	/**
	 * Matches a row when any of baseqty, qty or qty2nd is non-zero; for example, 0, 0, 5 is kept
	 * and 0, 0, 0 is excluded.
	 */
	private QFilter addInvAccNotZeroFilter() {
	QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
		qtyFilter.or(new QFilter("qty",  "<>", 0));
		qtyFilter.or(new QFilter("qty2nd",  "<>", 0));
		return qtyFilter;
	}

	
	private String getInvrealbalanceSelects() {
		// lotnum is aliased to lotnumber and qty to qty_bal, so consumers of this DataSet must use
		// those names. qty2nd is filtered on but not selected.
		return "id,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus,invtype,material,auxpty,lotnum lotnumber,project,producedate,expirydate,baseunit,unit,baseqty,qty qty_bal";
	}

}
