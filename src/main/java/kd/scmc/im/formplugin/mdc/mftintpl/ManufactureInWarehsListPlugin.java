/*
 * Drives a bill list's operations. setFilter narrows the list to the invscheme number passed as a
 * custom show parameter. Before an operation, beforeDoOperation cancels copy of bills whose
 * entries carry a source bill number, opens a backflush form for the selected bills on
 * "backflushout" or "rebackflushout", and sets a batch size of 1000 for save, submit, unsubmit,
 * audit and unaudit. After an operation, afterDoOperation refreshes the list for backflush status
 * keys and shows any backflush message that a successful audit left in the operation options.
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

public class ManufactureInWarehsListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);
    	// When no invschemes parameter is passed, or it is blank, no filter is added and the list
    	// shows every bill.
    	String invschemes = (String) this.getView().getFormShowParameter().getCustomParam("invschemes");
    	if (StringUtils.isBlank(invschemes)) {
			return;
		}
    	List<QFilter> qFilters = new ArrayList<QFilter>();
    	// The whole parameter is matched with "=", so it must hold exactly one scheme number.
    	QFilter qfilter = new QFilter("invscheme.number", "=", invschemes);
    	qFilters.add(qfilter);
        e.setBasedataCoreQFilters(qFilters);
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // allowCopy also returns false for an empty selection, so copying with nothing selected is
        // cancelled with the same tip.
        if ("copy".equals(operateKey) && !allowCopy(e)) {

            // 关联单据生成，不支持复制
            getView().showTipNotification(ResManager.loadKDString("关联单据生成的“完工入库单”不允许复制。", "ManufactureInWarehsListPlugin_0", "scmc-mm-mdc", new Object[]{}));
            e.setCancel(true);
            return;
        }
        //生成倒冲领料
        if("backflushout".equals(operateKey)){
        	// The selected rows' primary keys are used as bill ids for the load below.
        	ListSelectedRowCollection selects = e.getListSelectedData();
			Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id","in",entryPrimaryKeyValues);
			DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill",
					"billno,billstatus,productionorg,productiondomain", new QFilter[] {qFilter});
			String backFlushFormid = "im_mdc_backflushform";
			// If no bill matches, neither branch runs: no form opens and the operation is not
			// cancelled.
			if(load != null && load.length == 1){
				List<String> billnos = new ArrayList<String>(1);
				billnos.add(load[0].getString("billno"));
				//生产领域=E时，打开对应的倒冲表单
				String productiondomain = load[0].getString("productiondomain");
				// Production domain "E" switches the target to the other backflush form; any other
				// value, including null, keeps the default form.
				if("E".equals(productiondomain)){
					backFlushFormid = "im_mdc_propbackflushform";
				}
				
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, load[0].getDynamicObject("productionorg").getPkValue(), backFlushFormid);
				// The opened form receives the bill type that the listed bill numbers belong to.
				showParameter.setCustomParam("billType", "im_mdc_mftmanuinbill");
				this.getView().showForm(showParameter);
			}else if(load != null && load.length > 1){
				List<String> billnos = new ArrayList<String>(load.length);
				Object proOrg = load[0].getDynamicObject("productionorg").getPkValue();
				for(DynamicObject bill:load) {	
					billnos.add(bill.getString("billno"));
					//生产组织需保持一致，才能执行“倒冲领料”
					if (!proOrg.toString()
							.equals(bill.getDynamicObject("productionorg").getPkValue().toString())) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("执行“倒冲领料”时，生产组织需保持一致。",
										"ManufactureInWarehsListPlugin_5", "scmc-mm-mdc", new Object[] {}));
						e.setCancel(true);
						return;
					}
				}
				//生产领域=E时，打开对应的倒冲表单
				String productiondomain = load[0].getString("productiondomain");
				if("E".equals(productiondomain)){
					backFlushFormid = "im_mdc_propbackflushform";
				}
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, proOrg, backFlushFormid);
				showParameter.setCustomParam("billType", "im_mdc_mftmanuinbill");
				this.getView().showForm(showParameter);
			}
        }
        
      //生成倒冲退料
        if("rebackflushout".equals(operateKey)){
        	// Same flow as "backflushout", but it loads the return bill entity and passes that
        	// bill type.
        	ListSelectedRowCollection selects = e.getListSelectedData();
			Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id","in",entryPrimaryKeyValues);
			DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftreturnbill",
					"billno,billstatus,productionorg,productiondomain", new QFilter[] {qFilter});
			String backFlushFormid = "im_mdc_backflushform";
			if(load != null && load.length == 1){
				List<String> billnos = new ArrayList<String>(1);
				billnos.add(load[0].getString("billno"));
				//生产领域=E时，打开对应的倒冲表单
				String productiondomain = load[0].getString("productiondomain");
				if("E".equals(productiondomain)){
					backFlushFormid = "im_mdc_propbackflushform";
				}
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, load[0].getDynamicObject("productionorg").getPkValue(), backFlushFormid);
				showParameter.setCustomParam("billType", "im_mdc_mftreturnbill");
				this.getView().showForm(showParameter);
			}else if(load != null && load.length > 1){
				List<String> billnos = new ArrayList<String>(load.length);
				
				Object proOrg = load[0].getDynamicObject("productionorg").getPkValue();
				for(DynamicObject bill:load) {	
					billnos.add(bill.getString("billno"));
					//生产组织需保持一致，才能执行“倒冲退料”
					if (!proOrg.toString()
							.equals(bill.getDynamicObject("productionorg").getPkValue().toString())) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("不支持生产组织不同时，执行【倒冲退料】。",
										"ManufactureInWarehsListPlugin_7", "scmc-mm-mdc", new Object[] {}));
						e.setCancel(true);
						return;
					}
				}
				//生产领域=E时，打开对应的倒冲表单
				String productiondomain = load[0].getString("productiondomain");
				if("E".equals(productiondomain)){
					backFlushFormid = "im_mdc_propbackflushform";
				}
				
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, proOrg, backFlushFormid);
				showParameter.setCustomParam("billType", "im_mdc_mftreturnbill");
				this.getView().showForm(showParameter);
			}
			
        }
        // Only these five operation keys get the batch size; copy and the backflush keys are left
        // unchanged.
        Set<String> op = Sets.newHashSet(OperateEnum.SAVE.getName(), OperateEnum.SUBMIT.getName(),OperateEnum.UN_SUBMIT.getName(), OperateEnum.AUDIT.getName(), OperateEnum.UN_AUDIT.getName());
        if (op.contains(operateKey)) {
            operate.getOption().setVariableValue("batchop_batchsize", "1000");
        }
    }

    /**
     * Returns true only when every selected entry's source bill number is empty. Rows are checked
     * by entry key, so the list must show entry-level rows.
     */
    private boolean allowCopy(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection selectedRows = e.getListSelectedData();
        if (selectedRows.isEmpty()) {
            return Boolean.FALSE;
        }
        // The set removes duplicates when several selected rows share an entry id.
        Set<Object> entryIDSet = new HashSet<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            // A missing entry key means the source check cannot be made, so the whole operation
            // fails with a business exception instead of returning false.
            if (row.getEntryPrimaryKeyValue() == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "ManufactureInWarehsListPlugin_6", "scmc-mm-mdc", new Object[]{}));
            }
            entryIDSet.add(row.getEntryPrimaryKeyValue());
        }
        boolean hasSrc = Boolean.FALSE;
        // 看看是否有关联单据创建的标识
        try(DataSet ds = QueryServiceHelper.queryDataSet("scmc-ManufactureInWarehsListPlugin-allowCopy", "im_mdc_mftmanuinbill", "billentry.srcbillnumber srcbillnumber ,billentry.id id ", new QFilter[]{new QFilter("billentry.id", "in", entryIDSet)}, "")) {

            // Every returned row is read; one entry with a non-empty source number is enough to
            // block the copy. The DataSet is closed by the enclosing try-with-resources.
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                String srcbillnumber = dsRow.getString("srcbillnumber");
                if(!srcbillnumber.isEmpty()){
                    hasSrc = Boolean.TRUE;
                }
            }
        }
        return !hasSrc;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 执行标识更新后刷新页面
        if ("updatebfstatus".equals(e.getOperateKey()) || "unbackflush".equals(e.getOperateKey()) || "updatebfstatus".equals(e.getOperateKey())) {
            // The list reloads so it shows the updated backflush status.
            this.getView().invokeOperation("refresh");
        }
        // The message is shown only when the audit's validation succeeded and some handler set the
        // "backflushInfo" variable on the operation options.
        if("audit".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().getValidateResult() != null && e.getOperationResult().getValidateResult().isSuccess()){
        	FormOperate formOperate = (FormOperate)e.getSource();
        	String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo","");
        	if(StringUtils.isNotEmpty(backflushInfo)){
        		this.getView().showTipNotification(backflushInfo);
        	}
        }
    }
 
}
