/*
 * Lists entry rows of inventory status schemes in which the same status id appears more than once
 * under one scheme, and deletes the rows the user selects through a remote business service. Both
 * beforeBindData and a change of "statustype" run queryInvStatus and then updateEntity, which
 * rebuilds grid "entryentity1" from scratch. Deletion depends on call order: beforeDoOperation
 * stores the status type, the comma-joined entry ids and the last selected row's status id in the
 * page cache. afterDoOperation then reads those values back, calls
 * MdcDeleteInvStatusService.deleteInvStatusEntry and refreshes the view.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 即时库存状态重复的数据处理
 * 
 * <p>即时库存状态重复的数据处理。
 *
 */
public class InvStatusRepeatDealEdit extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(InvStatusRepeatDealEdit.class);

	/**
	 * Returns every outbound-status entry whose (fid, foutinvstatusid) pair occurs more than once
	 * in t_im_outinvstatusentry, with the scheme number and its zh_CN name. The left joins keep
	 * entries that have no matching scheme, whose number and name then come back null. Rows are
	 * ordered by fid and status id, so the duplicates of one pair sit next to each other.
	 */
	private final String sql1 = "select invs.fnumber fnumber,invsname.fname fname,d1.fisdefault fisdefault,d1.fentryid fentryid "
			+ ",d1.foutinvstatusid foutinvstatusid,d1.fseq fseq,d1.foutinvstatusispreset foutinvstatusispreset,d1.fid  fid "
			+ "from t_im_outinvstatusentry d1"
			+ " left outer join t_im_invschemes invs on invs.fid = d1.fid" 
			+ " left outer join t_im_invschemes_l invsname on invsname.fid = invs.fid "
			+ " and invsname.flocaleid  = 'zh_CN' "
			+ "where exists (select 1 from ( select d.fid,d.foutinvstatusid from t_im_outinvstatusentry  d group by d.fid,d.foutinvstatusid "
			+ "having count(1) > 1 ) t where t.fid = d1.fid and t.foutinvstatusid = d1.foutinvstatusid) order by d1.fid,d1.foutinvstatusid ";
	
	
	/**
	 * Runs the same duplicate check on t_im_invstatusentry. It aliases finvstatusid and
	 * finvstatusispreset to the outbound column names, so queryInvStatus reads both result sets
	 * with one set of keys. Unlike sql1 it has no ORDER BY.
	 */
	private final String sql2 = "select invs.fnumber fnumber,invsname.fname fname,d1.fisdefault fisdefault,d1.fentryid fentryid,d1.finvstatusid "
			+ "foutinvstatusid,d1.fseq fseq,d1.finvstatusispreset foutinvstatusispreset,d1.fid fid from t_im_invstatusentry d1 "
			+ "left outer join t_im_invschemes invs on invs.fid = d1.fid "
			+ "left outer join t_im_invschemes_l invsname on invsname.fid = invs.fid  "
			+ "and invsname.flocaleid  = 'zh_CN' "
			+ "where exists (select 1 from ( select d.fid,d.finvstatusid from t_im_invstatusentry  d group by "
			+ "d.fid,d.finvstatusid having count(1) > 1 ) t where t.fid = d1.fid and t.finvstatusid = d1.finvstatusid)";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = ((FormOperate) args.getSource());
		String operateKey = operate.getOperateKey();
		// Only the delete operation captures the selection; every other operation key passes
		// through untouched.
		if ("delete".equals(operateKey)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity1");
			int[] selectRows = entryGrid.getSelectRows();
			// With an empty selection the user gets an error and the operation is cancelled before
			// anything is written to the page cache.
			if (selectRows.length <= 0) {
				getView().showErrorNotification(ResManager.loadKDString("请选择分录数据。", "InvStatusRepeatDealEdit_0", "scmc-mm-mdc", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Stays "0" unless the last selected row has a status id. Only the last row's value is
			// kept, so for selected rows 1, 3 and 4 the status id comes from row 4.
			String invstatusid = "0";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < selectRows.length; i++) {
				Object value = getModel().getValue("subentryid", selectRows[i]);
				// The last index is appended without a trailing comma, so three rows with ids 11,
				// 12 and 13 give "11,12,13".
				if (i == selectRows.length -1 ) {
					sb.append(value);
					Object value2 = getModel().getValue("invstatusid", selectRows[i]);
					invstatusid = value2 == null ? "0" : value2.toString();
				}
				else {
					sb.append(value);
					sb.append(",");
				}
			}
			String statustype = (String) getModel().getValue("statustype");
			// The page cache carries these values over to afterDoOperation.
			getView().getPageCache().put("statustype", statustype);
			getView().getPageCache().put("subentryid", sb.toString());
			getView().getPageCache().put("invstatusid", invstatusid);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = ((FormOperate) args.getSource());
		String operateKey = operate.getOperateKey();
		if ("delete".equals(operateKey)) {
			String statustype = getView().getPageCache().get("statustype");
			String subentryid = getView().getPageCache().get("subentryid");
			// NumberUtils.toLong returns 0 for any piece it cannot parse, such as "null" appended
			// from an empty cell.
			String[] split = subentryid.split(",");
			Set<Long> entrySet = new HashSet<>(split.length);
			for (String entryid : split) {
				entrySet.add(NumberUtils.toLong(entryid));
			}
			String invstatusid = getView().getPageCache().get("invstatusid");
			// The arguments go in this order: the status type string, the set of entry ids, and
			// the status id as a long ("0" becomes 0).
			DispatchServiceHelper.invokeBizService("scmc", "im", "MdcDeleteInvStatusService", "deleteInvStatusEntry", new Object[] {statustype, entrySet,NumberUtils.toLong(invstatusid)});
			getView().invokeOperation("refresh");
		}
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change in the change set is read.
		ChangeData cd = e.getChangeSet()[0];	
		if ("statustype".equals(key)) {
			String newValue = (String) cd.getNewValue();
			// A blank new value leaves the grid as it is.
			if (StringUtils.isBlank(newValue)) {
				return;
			}
			// Both "A" and "B" re-query and rebuild the grid; any other value leaves the grid
			// unchanged.
			if ("A".equals(newValue)) {
				List<Map<String, Object>> resultList = queryInvStatus(newValue);
				updateEntity(resultList);
			}
			if ("B".equals(newValue)) {
				List<Map<String, Object>> resultList = queryInvStatus(newValue);
				updateEntity(resultList);
			}
			
			
		}
	}
	
	
	@Override
	public void beforeBindData(EventObject e) {
		// The query runs whatever the value is, including null; queryInvStatus picks sql1 for
		// anything other than "B".
		String statustype = (String) getModel().getValue("statustype");
		logger.info("InvStatusRepeatDealEdit----statustype----"+statustype);
		List<Map<String, Object>> resultList = queryInvStatus(statustype);
		logger.info("InvStatusRepeatDealEdit----resultList----"+resultList.toString());
		updateEntity(resultList);
	}
	
	/**
	 * 根据查询出来的数据更新单据体
	 * @param resultList
	 */
	private void updateEntity(List<Map<String, Object>> resultList) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// Existing rows are removed first so that repeated calls replace the grid rather than add
		// to it.
		getModel().deleteEntryData("entryentity1");
		model.beginInit();
		// The fields must be added in the same order as the values in each addRow below.
		// "invstatusid" takes "foutinvstatusid", which for sql2 holds the aliased finvstatusid.
		TableValueSetter vs = new TableValueSetter(new String[] {});
		vs.addField("number", new Object[0]);
		vs.addField("name", new Object[0]);
		vs.addField("subentryid", new Object[0]);
		vs.addField("invstatusid", new Object[0]);
		vs.addField("isdefault", new Object[0]);
		vs.addField("seqq", new Object[0]);
		vs.addField("invstatusispreset", new Object[0]);
		vs.addField("invid", new Object[0]);
		for (Map<String, Object> row : resultList) {
			vs.addRow(new Object[]{row.get("fnumber"),row.get("fname"),row.get("fentryid"),
					row.get("foutinvstatusid"),row.get("fisdefault"),row.get("fseq"),row.get("foutinvstatusispreset"),
					row.get("fid")});
		}
		model.batchCreateNewEntryRow("entryentity1", vs);
		model.endInit();
		getView().updateView("entryentity1");
	}
	
	
	/**
	 * 根据当前状态查询出来有问题的数据
	 * @param type A 表示出库状态方案 B表示库存状态方案
	 * @return
	 */
	private List<Map<String, Object>> queryInvStatus(String type) {
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		// sql1 is the default, so null, "A" or any unknown type reads the outbound-status table.
		String sql = this.sql1;
		if ("B".equals(type)) {
			sql = this.sql2;
		}
		DataSet dataSet = DB.queryDataSet("servicequeryinvstatus", new DBRoute("scm"), sql);
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Each result row is copied into a map keyed by the SQL column aliases, which
				// updateEntity reads back by those same names.
				Map<String, Object> rowMap = new HashMap<>(16);
				String fnumber = row.getString("fnumber");
				String fname = row.getString("fname");
				String fisdefault = row.getString("fisdefault");
				Long fentryid = row.getLong("fentryid");
				Long foutinvstatusid = row.getLong("foutinvstatusid");
				String fseq = row.getString("fseq");
				String foutinvstatusispreset = row.getString("foutinvstatusispreset");
				Long fid = row.getLong("fid");
				rowMap.put("fnumber", fnumber);
				rowMap.put("fname", fname);
				rowMap.put("fisdefault", fisdefault);
				rowMap.put("fentryid", fentryid);
				rowMap.put("foutinvstatusid", foutinvstatusid);
				rowMap.put("fseq", fseq);
				rowMap.put("foutinvstatusispreset", foutinvstatusispreset);
				rowMap.put("fid", fid);
				resultList.add(rowMap);
			}
		} finally {
			if (dataSet != null)
				dataSet.close();
		}
		return resultList;
	}

}
