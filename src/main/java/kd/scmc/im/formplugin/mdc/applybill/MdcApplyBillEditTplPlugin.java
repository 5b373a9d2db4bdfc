/*
 * Drives the edit form of a material request or return bill. It defaults header values, controls
 * which fields can be edited, filters F7 pickers, and fills entry rows from work orders and their
 * stock records. Data arrives in three ways: from list forms opened by clicks and handled in
 * closedCallBack, from field edits handled in propertyChanged, and from copy or import. Row
 * enablement is reapplied in four places: after binding, on grid row binding, after operations and
 * on field changes. The page cache carries the head inventory org between propertyChanged and
 * confirmCallBack.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.common.mdc.helper.MdcApplyBillImportHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class MdcApplyBillEditTplPlugin extends AbstractBillPlugIn
        implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener{
	
    /**
     * Header and entry controls that enableAll and disableAll switch together, depending on the
     * bill status seen in afterBindData and after unsubmit or unaudit.
     */
    private final static String[] allkeys = { "billentry", "unit", "auditqty", "biztime", "applyuser", "settlecurrency", "comment",
            "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow", "deleterow", "fillbatch", "attachmentpanel",
            "billtype" };
    // F7字段
    private final static String[] f7Keys = { "supplierid", "outwarehouseid", "outlocation", "warehouse", "location", "backfeedreason" };

    /**
     * reqtype values for which backfeedreasonBeforeF7Select restricts the reason F7 to group
     * attribute "B".
     */
    private static final List<String> reqtypes = Arrays.asList("A", "B", "E");
    /**
     * reqtype values for which the reason F7 is restricted to group attribute "A". A reqtype in
     * neither list leaves the F7 unfiltered.
     */
    private static final List<String> returntypes = Arrays.asList("C", "D");
	
	/**
	 * F7 list entity that the materialreplace click opens, unless the root layout is
	 * im_mdc_omreqapplybill, which uses ENTITYID_OUTMATERIALREPLACE_F7.
	 */
	public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
	public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";
	public static final String ENTITY_MATERIALREPLACE = "materialreplace";
	public static final String ENTITY_MATERIALREP = "materialrep";
	public static final String ENTITY_STOCKENTRYID = "stockentryid";
	public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
	public static final String ENTITY_STOCKBILLNO = "stockbillno";
	public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
	public static final String KEY_STOCK_BILL = "pom_mftstock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two controls route to click(). Any other clickable control is ignored by this
        // plugin.
        addClickListeners(new String[] { "orderno","materialreplace" });
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The null check keeps layouts without a billentry grid working. Without this listener,
        // entryGridBindData never runs.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // The app the form was opened from decides materialtype. For "pom" and "om", a billstatus
        // other than "A" returns before applyUserInit. Bills opened from any other app skip both
        // branches, so they always get applicant defaults.
        String appId = this.getView().getFormShowParameter().getAppId();
        // 如果是采购应用带入物料类型A-采购
        if (StringUtils.equals("pom", appId)) {
            model.setValue("materialtype", "A");  
            if (!"A".equals((String)model.getValue("billstatus"))) {
                return;
            }
        } else if (StringUtils.equals("om", appId)) {
            model.setValue("materialtype", "C");
            if (!"A".equals((String)model.getValue("billstatus"))) {
                return;
            }
            // 默认单据类型和业务类型
            QFilter qf = new QFilter("number", "=", "im_mdc_omreqapplybill_BT_S");
            DynamicObject billTypeQuery =
                    BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] { qf });
            DynamicObject billtype = (DynamicObject)model.getValue("billtype");
            if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
                model.setValue("billtype", billTypeQuery);
                qf = new QFilter("number", "=", "WX110");
                DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] {qf });
                model.setValue("biztype", biztype);
            }
        }
        applyUserInit();
    }

    /**
     * Fills settlement org, applicant and applicant department from the header org. With no org,
     * nothing is touched and all three keep their values.
     */
    private void applyUserInit() {
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }
        // The company lookup result's "id" becomes accountorg. A null map writes null, which
        // clears any previous settlement org.
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(((Long)applyOrg.getLong("id")), Boolean.FALSE, Boolean.TRUE);
        // 结算组织
        Object settleOrgId = null;
        if (map != null) {
            settleOrgId = map.get("id");
        }
        this.getModel().setValue("accountorg", settleOrgId);
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter });// 用户
        // Only the first id of the ordered list is used. Because main-job departments are placed
        // at the front, the department is a main job whenever one qualifies.
        List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel().setValue("applyuser", user);// 申请人
        if (CollectionUtils.isNotEmpty(union)) {
            // An empty list clears applydept rather than keeping a stale department.
            this.getModel().setValue("applydept", union.get(0));// 申请部门
        } else {
            this.getModel().setValue("applydept", null);// 申请部门
        }
    }

    // 人员所属部门与申请组织的行政部门取交集，主职部门排在最前，兼职部门其后
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        // Departments linked to the org. When this list is empty, every department of the user is
        // kept.
        List<Long> orgDepts = OrgUnitServiceHelper
                .getAdminOrgRelation(Collections.singletonList((Long)applyOrg.getPkValue()), true);
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<Long>();
        // Example with no org filter and entries [part 10, main 20, part 30]: 10 gives [10], 20 is
        // inserted at the front giving [20,10], 30 gives [20,10,30]. With two main jobs, the later
        // one ends up first.
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = dept.getDynamicObject("dpt");
            // Entries without a department are skipped, so the result never contains nulls.
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            // 组织有关联部门时，只保留属于这些部门的
            if (!CollectionUtils.isEmpty(orgDepts) && !orgDepts.contains(id)) {
                continue;
            }
            if (isPartJob) {
                deptId.add(id);
            } else {
                deptId.add(0, id);
            }
        }
        return deptId;

    }

    /**
     * Receives only the F7 fields registered in registerListener. The default branch does nothing,
     * so other fields open unfiltered.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();// 字段标识
        switch (fieldKey) {
            case "supplierid":
                supplierFieldBeforeF7Select(e);
                break;
            case "outwarehouseid":// 调出仓库
                outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocation":// 调出库位
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehouse":// 仓库
                warehouseFieldBeforeF7Select(e);
                break;
            case "location":// 库位
                locationFieldBeforeF7Select(e);
                break;
            case "backfeedreason":// 回冲原因
                backfeedreasonBeforeF7Select(e);
                break;
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Status "D" locks every key in allkeys. Status "A" unlocks them and then reapplies the
        // row rules. Any other status leaves the layout state as it is.
        String status = (String)this.getModel().getValue("billstatus");
        if ("D".equals(status)) {
            disableAll();
        } else if ("A".equals(status)) {
            enableAll();
            setEntryEnable();
            // Runs after the no-argument overload, so outwarehouseid ends up locked on each
            // visible row with no outinvorg. The row count comes from getFilterEntryRowCount.
            setEntryEnable(this.getModel().getFilterEntryRowCount("billentry"));
        }
        String billcretype = (String)this.getModel().getValue("billcretype");
        if (StringUtils.equals("4", billcretype)) {// 该生成方式下不能修改单据类型
            this.getView().setEnable(Boolean.FALSE, new String[] { "billtype" });
        }
    }

    /**
     * Walks row indexes 0 to size-1 and mirrors outinvorg presence onto outwarehouseid.
     */
    private void setEntryEnable(int size) {
        for (int i = 0; i < size; i++) {
            if (this.getModel().getValue("outinvorg", i) == null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "outwarehouseid" });
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[] { "outwarehouseid" });
            }
        }
    }

    /**
     * Called for the rows the grid binds, so enablement follows each row's own data even after
     * paging or refresh.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        entities.forEach(entry -> setEntryEnable(entry));
    }

    private void setEntryEnable(RowDataEntity row) {
        IFormView view = this.getView();
        // productline is editable only on rows flagged isadd and with a blank orderno. Rows not
        // added by hand, or already linked to a work order, are locked. For example, isadd true
        // with orderno "" stays editable.
        if (!row.getDataEntity().getBoolean("isadd")) {// 新增标识
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
        } else {
            if (row.getDataEntity().getString("orderno") != null
                    && row.getDataEntity().getString("orderno").length() > 0) {
                view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
            } else {
                view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "productline" });
            }
        }
        // Same rule as setEntryEnable(int), but read from the bound row entity rather than the
        // model.
        DynamicObject outinvorg = row.getDataEntity().getDynamicObject("outinvorg");
        if (null != outinvorg) {
            view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "outwarehouseid" });
        } else {
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "outwarehouseid" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");// 领料物料
        // Read for every operation, though only the entry close and open keys use it.
        int[] selectRows = entryGrid.getSelectRows();
        if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择至少一行分录。", "MdcApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
            } else {
                // Builds an "@"-terminated id list. Selecting rows whose pks are 101 and 102 gives
                // "101@102@", passed to the operation as option variable "entryids".
                StringBuilder sb = new StringBuilder();
                DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject billentry = billentrys.get(selectRows[i]);
                    sb.append(billentry.getPkValue());
                    sb.append("@");
                }
                op.getOption().setVariableValue("entryids", sb.toString());
            }
        }
        if ("audit".equals(op.getOperateKey()) || "unaudit".equals(op.getOperateKey())) {
            // Audit and unaudit receive the root control key as "layoutname", so the operation can
            // tell which layout started it.
            String name = ((BillView)this.getView()).getRootControl().getKey();
            op.getOption().setVariableValue("layoutname", name);
        } else if ("newentry".equals(op.getOperateKey())) {
            Object invorg = this.getModel().getValue("invorg");// 库存组织
            // Cancels the row add while the head inventory org is empty. Warehouse and supplier F7
            // filters both depend on this org.
            if (invorg == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("库存组织为空，不能新增行。", "MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        // 行关闭打开后刷新视图
        if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
            // After unsubmit or unaudit, the header keys and every row's unit and auditqty become
            // editable again.
            this.enableAll();
            this.setEntryEnable();
        }
        // 新增行，默认标记为1 代表手工添加
        if ("newentry".equals(operate)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");// 领料物料
            // With no selected row, nothing is flagged. Otherwise the first selected row gets
            // isadd "1", which entryGridBindData reads to allow editing productline.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd", "1", rowIndex);
        }
        if ("submit".equals(operate)) {
            setEntryEnable();
        }
    }

    /**
     * Unlocks unit and auditqty on every row of the data entity, regardless of outinvorg or isadd.
     */
    private void setEntryEnable() {
        DynamicObjectCollection billEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntrys.size(); i++) {
            this.getView().setEnable(Boolean.TRUE, i, new String[] { "unit", "auditqty" });
        }
    }

    private void enableAll() {
        this.getView().setEnable(Boolean.TRUE, allkeys);
    }

    private void disableAll() {
        this.getView().setEnable(Boolean.FALSE, allkeys);
    }

    @Override
    public void click(EventObject evt) {
        // Every click is dropped when the org check reports a missing org, so neither list form
        // opens.
        if (MdcApplyBillUtils.valOrgIsNull(this.getModel(), this.getView())) {
            return;
        }
        Control sourceField = (Control)evt.getSource();// 获取触发事件对象
        String key = sourceField.getKey();// 字段标识
        if (StringUtils.equals(key, "orderno")) {
            showBillList();
        }
        if (StringUtils.equals(key, "materialreplace")) {
        	// The first selected grid row is the target. Its orderno must be filled before
        	// replacements can be picked.
        	int entryCurrentRowIndex = getSelectEntryRowIndex();
        	
        	String manubill = (String) this.getModel().getValue("orderno", entryCurrentRowIndex);
			String dataEntityName = this.getModel().getDataEntityType().getName();
			String name = ((BillView) this.getView()).getRootControl().getKey();
			if (StringUtils.isBlank(manubill)) {
				// Example: with row index 0 selected, the message receives 1 and the orderno
				// display name from queryName.
				String orderNoName = queryName("orderno", dataEntityName);
				this.getView()
						.showTipNotification(
								String.format(ResManager.loadKDString("请选择%1$s%2$s。",
										"MdcApplyBillEditTplPlugin_6",
										"scmc-mm-mdc", new Object[0]),
										entryCurrentRowIndex + 1, orderNoName));
				return;
			}
			// Replacement candidates are limited to the row's mainbillid, the stock bill written
			// when the row was filled from a work order.
			Long mainbillid = (Long) this.getModel().getValue("mainbillid", entryCurrentRowIndex);
			String stockName = ENTITYID_MATERIALREPLACE_F7;
			if (StringUtils.equals(name,"im_mdc_omreqapplybill")) {
				stockName = ENTITYID_OUTMATERIALREPLACE_F7;
			}
			QFilter qfList = new QFilter("entryid", "=", mainbillid);
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
			// The action id "materialreplace" routes the picked row back to the matching branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getListFilterParameter().getQFilters().add(qfList);
			this.getView().showForm(showParameter);

        }
    }

    private void showBillList() {
    	// Opens the work order list (getEntityName index 0) in multi-select mode, so
    	// closedCallBack can receive several order entries.
    	String entityName = MdcApplyBillUtils.getEntityName(this.getModel(),0);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityName, true);
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();// 获取过滤条件
        filters.add(MdcApplyBillUtils.getOrderQFilter(this.getModel()));// 取财务组织、结算组织、业务类型与工单一致的数据
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));// 调度
        // 工单类型的请料关闭勾选不允许时剔除请料单生成下游单据
        filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
        // 过滤条件默认生产线：
        DynamicObject productline = (DynamicObject)this.getModel().getValue("productline", getSelectEntryRowIndex());
        // When the selected row already has a product line, orders are narrowed to that line.
        if (productline != null) {
            filters.add(new QFilter("treeentryentity.productline", "=", productline.getPkValue()));
        }
        QFilter extQFilter = getExtQFilter();
        if (extQFilter != null) {
            filters.add(extQFilter);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");// orderno 工单号
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns null here. A subclass may return an extra filter, which both showBillList and the
     * orderno case of propertyChanged add.
     */
    public QFilter getExtQFilter() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Set on every close callback, whatever the action id.
        this.getPageCache().put("flag", "1");
        // Captured before any rows are added, so the materialreplace branch writes to the row that
        // was selected when the picker closed.
        int currentRowIndex = getSelectEntryRowIndex();
        if ("orderno".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();// 工单物料信息
            if (rows != null && !rows.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");// 请料申请单物料
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObjectCollection billentry =
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
                // Primary keys of the chosen work order entries, in selection order. This order
                // decides the order of the filled rows.
                List<Object> pkValues = new ArrayList<Object>();
                rows.forEach((t) -> {
                    pkValues.add(t.getEntryPrimaryKeyValue());
                });
                // 物料计划分录
                String field = "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber";
                String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                // Only prop_mftstock stock records carry productline, so the field is added to the
                // load list and copied for that entity alone.
                if ("prop_mftstock".equals(entityName)) {
                    field += ",productline";
                }
                DynamicObject[] stock = BusinessDataServiceHelper.load(entityName, field,
                        new QFilter[] { new QFilter("orderentryid", "in", pkValues) });
                // Keyed by order entry id. If two stock records share an order entry, the later
                // one loaded wins.
                Map<Long, DynamicObject> fieldMapping = new HashMap<Long, DynamicObject>(16);
                for (DynamicObject dynamicObject : stock) {
                    Long orderentryid = (Long)dynamicObject.getDynamicObject("orderentryid").getPkValue();
                    fieldMapping.put(orderentryid, dynamicObject);
                }
                boolean flag = true;
                // A newentry is run, then the last row of billentry is taken and removed from the
                // collection to serve as a clone template for extra rows.
                this.getView().invokeOperation("newentry");
                DynamicObject tempt = billentry.get(billentry.size() - 1);// 获取最后一行分录对象
                billentry.remove(tempt);
                DynamicObject dynamicObject = new DynamicObject();
                Long o;
                DynamicObject res;
                // Example: selected row 2 and three picked entries that all have stock records.
                // The first fills row 2 in place, and the next two are clones inserted at 3 and 4.
                // Entries without a stock record are skipped and take no row.
                for (int i = 0; i < pkValues.size(); i++) {
                    o = (Long)pkValues.get(i);
                    res = fieldMapping.get(o);
                    if (res == null) {
                        continue;
                    }
                    if (flag) {
                        dynamicObject = billentry.get(rowIndex);
                    } else {
                        // 复制tempt生成新的分录对象
                        dynamicObject = (DynamicObject)OrmUtils.clone(tempt, true, true);
                    }
                    dynamicObject.set("orderno", res.getString("orderno"));
                    dynamicObject.set("orderid", res.get("orderid"));
                    DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
                    dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
                    dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));
                    dynamicObject.set("srcbillnumber", res.get("billno"));
                    dynamicObject.set("mainbillnumber", res.get("billno"));
                    dynamicObject.set("mainbillid", res.getPkValue());
                    dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(this.getModel(), 1));
                    // For pom_mrostock, customer, project and workcard come from the order entry.
                    // Other entities take source bill type, number, id, tracknumber and project
                    // from the stock record.
                    if ("pom_mrostock".equals(entityName)) {
                        DynamicObject project = orderEntryf7.getDynamicObject("project");// 项目
                        dynamicObject.set("customer", orderEntryf7.get("customer"));// 客户
                        dynamicObject.set("project", project);// 项目
                        dynamicObject.set("headproject", project);// 项目信息
                        dynamicObject.set("workcard", orderEntryf7.get("workcard"));// 工卡
                    } else {
                        dynamicObject.set("srcbilltype", res.get("billtype"));
                        dynamicObject.set("srcbillnumber", res.get("billno"));
                        dynamicObject.set("srcbillid", res.get("id"));
                        dynamicObject.set("tracknumber", res.get("tracknumber"));
                        dynamicObject.set("project", res.get("bdproject"));
                    }
                    if ("prop_mftstock".equals(entityName)) {
                        dynamicObject.set("productline", res.get("productline"));
                    }
                    if (flag) {
                        flag = false;
                    } else {
                        rowIndex++;
                        billentry.add(rowIndex, dynamicObject);
                    }
                }
                // Direct collection edits bypass per-field updates, so the whole grid is redrawn
                // once at the end.
                this.getView().updateView("billentry");// 表单视图控件刷新
            }
        } else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
            // 物料组处理
            String group = this.getPageCache().get("mftreqbindgroup");
            // Unless the cached group is "0", the group is written to every selected row.
            if (!"0".equals(group)) {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");// 请料申请单物料
                int[] selectRows = entryGrid.getSelectRows();// 选中行编号
                for (int i = 0; i < selectRows.length; i++) {
                    this.getModel().setValue("materialgroup", group, selectRows[i]);
                }
            }
        }else if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent
					.getReturnData();// 替换物料信息
			if (rows != null && !rows.isEmpty()) {
				// Only the first returned row is used, even if more were picked.
				Object pkValue = rows.get(0).getPrimaryKeyValue();
				String name = ((BillView) this.getView()).getRootControl().getKey();
				String stockName = "im_mdc_outmftstockf7";
				if (!StringUtils.equals(name,"im_mdc_omreqapplybill")) {
					stockName = "im_mdc_mftstockf7";
				}
			    // The record is reloaded from the F7 entity the click opened: the
			    // im_mdc_omreqapplybill layout reads im_mdc_outmftstockf7, and any other layout
			    // reads im_mdc_mftstockf7.
			    DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingle(pkValue, stockName);
			    // A missing F7 record leaves the row unchanged.
			    if(mftstockf7 == null) {
			    	return;
			    }
			    DynamicObject materialid = (DynamicObject) mftstockf7.get("materialid");
			    if(materialid != null) {
			    	DynamicObject masterid = materialid.getDynamicObject("masterid");
			    	if(null != masterid) {
			    		String number = masterid.getString("number");
			    		// The replacement number is written only when both material and its master
			    		// exist. materialrep is still set below even when materialid is null.
			    		this.getModel().setValue("materialreplace", number, currentRowIndex);//替换物料
			    	}
			    }
			    this.getModel().setValue("materialrep", materialid, currentRowIndex);//物料
			    this.getModel().setValue("stockentryid", pkValue, currentRowIndex);//分录或配件id
			    this.getModel().setValue("stockentryseq",  mftstockf7.get("rowseq"), currentRowIndex);//序号
			    Long mainbillid = (Long) this.getModel().getValue("mainbillid", currentRowIndex);
			    String stock = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
			    // The stock bill number is read again by mainbillid, so stockbillno is left
			    // untouched if that bill is not found.
			    DynamicObject stockBill = QueryServiceHelper.queryOne(stock, "id,billno", new QFilter[] { new QFilter("id", "=", mainbillid) });
			    if(null !=  stockBill) {
			    	this.getModel().setValue("stockbillno",  stockBill.get("billno"), currentRowIndex);//上游单据
			    }
			}
		}
    }

    /**
     * Returns the localized display name of the field, or the property name when the display name
     * is empty. Returns null when the entity has no such field.
     */
    public static String queryName(String field, final String entityNum) {
		Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
		IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
		if(iDataEntityProperty != null) {
			String strname = iDataEntityProperty.getName();
			LocaleString name = iDataEntityProperty.getDisplayName();
			if (!name.isEmpty()) {
				strname = name.toString();
			}
			return strname;
		}
		
		return null;
	}
    
    /**
     * Returns -1 when no grid row is selected, otherwise the first selected index. Callers pass
     * this index straight to model getters and setters.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set is used. For head fields its row index is still read
        // but not needed.
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "orderno":// 工单号
                String stockno = (String)this.getModel().getValue("orderno", changeIndex);
                // A blank orderno, and an orderno that matches no order under the org and
                // extension filters, both clear the stock info.
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    QFilter extQFilter = getExtQFilter();
                    if (extQFilter != null) {
                        filter.and(extQFilter);
                    }
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));// 取财务组织、结算组织、业务类型与工单一致的数据
                    // 加载工单对象，后续取第一个分录
                    DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                            "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                            new QFilter[] { filter });
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                        String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                        if ("prop_mftstock".equals(entityName)) {
                            // Uses the grid's selected row rather than changeIndex to clear and
                            // unlock productline.
                            this.getModel().setValue("productline", null, getSelectEntryRowIndex());// 工单号为空,清空生产线
                            this.getView().setEnable(Boolean.TRUE, getSelectEntryRowIndex(),
                                    new String[] { "productline" });
                        }
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // 按工单第一个分录加载物料计划
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                                MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                                "productline,orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                                new QFilter[] { new QFilter("orderentryid", "=", entrys.get(0).getPkValue()) });
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    String entityName = MdcApplyBillUtils.getEntityName(this.getModel(), 1);
                    if ("prop_mftstock".equals(entityName)) {
                        this.getModel().setValue("productline", null, getSelectEntryRowIndex());// 工单号为空,清空生产线
                        this.getView().setEnable(Boolean.TRUE, getSelectEntryRowIndex(), new String[] { "productline" });
                    }
                }
                // Read without a row index, then applied to the changed row's outwarehouseid.
                Object outinvorg = this.getModel().getValue("outinvorg");
                if (null != outinvorg) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[] { "outwarehouseid" });
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "outwarehouseid" });
                }
                break;
            case "material":// 物料
                // Re-evaluates the supplier default, because the default depends on the row's
                // supply mode and the head inventory org, not on the material.
                setSupplyDefalut(changeIndex);// 供货方式默认
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                // Rows linked to an order entry reload the order that contains it, so rework can
                // be detected against the new material.
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order =
                            BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                                    "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                                    new QFilter[] { filter });
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
                    }
                }
                // The material version belongs to the previous material, so it is cleared on every
                // material change.
                this.getModel().setValue("mversion", null, changeIndex);// 清空物料版本字段
                break;
            case "supplymode":// 供货方式
                setSupplyDefalut(changeIndex);
                break;
            case "warehouse":// 仓库
                DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", changeIndex);
                if (warehouse != null) {
                    boolean isOpenLocation = warehouse.getBoolean("isopenlocation");// 是否启用库位
                    // A new warehouse always clears location. location is editable only if the
                    // warehouse has isopenlocation, and is locked once the warehouse is removed.
                    this.getModel().setValue("location", null, changeIndex);// 仓库改变后，库位置空
                    this.getView().setEnable(isOpenLocation, changeIndex, new String[] { "location" });
                } else {
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "location" });
                    this.getModel().setValue("location", null, changeIndex);// 仓库改变后，库位置空
                }
                break;
            case "outwarehouseid":// 调出仓库
                DynamicObject outwarehouseid = (DynamicObject)this.getModel().getValue("outwarehouseid", changeIndex);
                // Clearing the outbound warehouse clears its location. A new, non-null warehouse
                // keeps the old location.
                if (outwarehouseid == null) {
                    this.getModel().setValue("outlocation", null, changeIndex);// 调出仓库清空后，库位置空
                }
                break;
            case "unit":// 单位
            case "qty":// 数量
            case "auditqty":// 审核数量
                // All three fields feed the base quantity conversion, which also derives the
                // unpicked quantities.
                setBizQtyAndUnit(changeIndex);// 换算基本数量
                break;
            case "qtyunit2nd":// 辅数量单位
                // BigDecimal equals also compares scale, so 10 and 10.00 count as different and
                // the copy is skipped.
                if (this.getModel().getValue("auditqty", changeIndex)
                        .equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex),
                            changeIndex);
                }
                break;
            case "outinvorg"://调出库存组织
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null != newValue) {
                    this.getView().setEnable(Boolean.TRUE, changeIndex, new String[] { "outwarehouseid" });
                } else {
                    // Clearing the outbound org also clears outwarehouseid before locking it, so
                    // no row keeps a warehouse from another org.
                    this.getModel().setValue("outwarehouseid",null, changeIndex);// 调出仓库
                    this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "outwarehouseid" });
                }
                break;
            case "invorg":
                DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
                String newtran = "";
                String oldtran = "";
                if (newObj != null) {
                    newtran = newObj.getPkValue().toString();
                }
                if (oldObj != null) {
                    oldtran = oldObj.getPkValue().toString();
                }
                // Both pk strings are cached, and confirmCallBack reads them. An empty string
                // stands for no org.
                this.getPageCache().put("newheadinvorg", newtran);//新值放入页面缓存备用
                this.getPageCache().put("oldheadinvorg", oldtran);//老值放页面缓存备用
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
                // The cache was just written with oldtran, so this compares new against old. The
                // prompt appears only when an old org existed, the org really changed and entries
                // exist. Going from no org to an org never prompts.
                if (oldObj != null && !newtran.equals(this.getPageCache().get("oldheadinvorg")) && entryEntity != null && !entryEntity.isEmpty()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this);
                    String confirmTip = ResManager.loadKDString("切换库存组织将清除物料明细信息，是否切换？", "MdcApplyBillEditTplPlugin_7", "scmc-mm-mdc", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            default:
        }
    }

    /**
     * Sets the header rework flag when any order entry with producttype "C" has the same master
     * material as obj. It only ever sets true, never back to false.
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject)obj;
        long reqMaterId = material.getDynamicObject("masterid").getLong("id");

        for (DynamicObject order : entrys) {
            if (StringUtils.equals("C", order.getString("producttype"))
                    && reqMaterId == order.getDynamicObject("material")
                            .getDynamicObject("masterid").getLong("id")) {
                this.getModel().setValue("rework", true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);//继承基类
        //库存组织
        if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
            // Yes deletes all entries and re-sets the new org. Any other result restores the old
            // org. Both writes go through setValueNoChange.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("billentry");
                setValueNoChange("invorg", this.getPageCache().get("newheadinvorg"));
            } else {
                setValueNoChange("invorg", this.getPageCache().get("oldheadinvorg"));
            }
        }
    }

    /**
     * Wraps setValue in beginInit and endInit, so restoring or confirming invorg is not handled as
     * a fresh user edit that would prompt again.
     */
    private void setValueNoChange(String keystr, Object oldObj) {
        this.getModel().beginInit();
        this.getModel().setValue(keystr, oldObj);
        this.getModel().endInit();
    }

    private void setBizQtyAndUnit(int changeIndex) {
        IDataModel model = this.getModel();
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", changeIndex);
        // Rows without a material are skipped, since conversion needs the material master.
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        // 审核数量
        BigDecimal auditqty = (BigDecimal)model.getValue("auditqty", changeIndex);
        // 需求数量
        BigDecimal qty = (BigDecimal)model.getValue("qty", changeIndex);
        // 基本单位
        DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", changeIndex);
        // 审核数量按单位换算为基本数量
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject)model.getValue("unit", changeIndex), auditqty, baseUnit);
        // 需求数量按单位换算为基本数量
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, (DynamicObject)model.getValue("unit", changeIndex), qty, baseUnit);
        // Error tips are shown before the values are written. The values are still written
        // afterwards.
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
        // The writes are grouped in the model's init bracket, as setValueNoChange does, and the
        // row is then redrawn explicitly. Example: auditqty 10 and useoutqty 4 give unpickqty 6.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        model.setValue("unpickqty", auditqty.subtract((BigDecimal)model.getValue("useoutqty", changeIndex)), changeIndex);
        model.setValue("unpickbaseqty",
                auditbaseQty.subtract((BigDecimal)model.getValue("useoutbaseqty", changeIndex)), changeIndex);
        model.endInit();
        BillViewHelper.updateViewRow(this.getView(), changeIndex, "billentry");
    }

    /**
     * Only for supply mode "bos_org" with a head inventory org. The first owner wins. With no
     * owners, the org itself is used when fisaccounting is true. Otherwise supplierid is left
     * unchanged.
     */
    private void setSupplyDefalut(int changeIndex) {
        String supplymode = (String)this.getModel().getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long)invorg.getPkValue();// 组织ID
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            if (!ownerArray.isEmpty()) {
                this.getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
            } else if ((boolean)invorg.get("fisaccounting")) {
                this.getModel().setValue("supplierid", invorg, changeIndex);
            }
        }
    }

    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // The selected row's outbound warehouse must be set first, because locations are listed
        // per warehouse.
        int seq = getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("outwarehouseid", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入调出仓库。", "MdcApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>(16);
        SqlBuilder sql = new SqlBuilder();
        // Reads the location entries of the warehouse from t_bd_warehouseentry on the "sys" route.
        // Null and 0L location ids are skipped.
        sql.append("select fid,fentryid,flocationid from t_bd_warehouseentry where fid = ?",
                warehouseold.getPkValue());
        // 仓库库位
        try (DataSet ds = DB.queryDataSet(MdcApplyBillEditTplPlugin.class.getName() + "locationFilter",
                DBRoute.of("sys"), sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Object flocationid = next.get("flocationid");
                if (flocationid != null && !flocationid.equals(0L)) {
                    locationList.add(flocationid);
                }
            }

        }
        // The F7 is restricted to the collected location ids.
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
        // Head reqtype picks the reason group attribute through the reqtypes and returntypes
        // lists.
        String reqtype = (String)this.getModel().getValue("reqtype");
        // 按申请类型过滤回冲原因
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (reqtypes.contains(reqtype)) {// 如果是领料申请
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (returntypes.contains(reqtype)) {// 如果是退料申请
            QFilter qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 根据调出库存组织过滤调出仓库
     *
     * @param e
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Uses the selected row's outinvorg. The F7 is cancelled with a tip when it is missing.
        int seq = getSelectEntryRowIndex();
        DynamicObject org = (DynamicObject)this.getModel().getValue("outinvorg", seq);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入“调出库存组织”。",
                    "MdcApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    // 过滤仓库
    private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        // Null ids are dropped. Only warehouses returned for the org are offered.
        Long[] warehouseids = MdcApplyBillUtils.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<Long>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            // With no warehouse ids, the F7 gets an id = 0 condition rather than being left
            // unfiltered.
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Supply-side location needs the selected row's warehouse and reuses the same location
        // filter as the outbound side.
        int seq = getSelectEntryRowIndex();
        DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", seq);
        if (warehouse == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“供货仓库”。", "MdcApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        locationFilter(warehouse, e);
    }

    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // 库存组织
        DynamicObject org = (DynamicObject)this.getModel().getValue("invorg");
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请录入库存组织。", "MdcApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
            e.setCancel(true);
            return;
        }
        warehouseFilter(org, e);
    }

    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int index = getSelectEntryRowIndex();
        String supplyfield = (String)this.getModel().getValue("supplymode", index);
        DynamicObject invorg = (DynamicObject)this.getModel().getValue("invorg");
        // Offers the org's owners, plus the org itself when fisaccounting is true. This matches
        // the choices setSupplyDefalut can default to. Other supply modes leave the F7 unfiltered.
        if ("bos_org".equals(supplyfield) && invorg != null) {
            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long)invorg.getPkValue();// 组织ID
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if ((boolean)invorg.get("fisaccounting")) {
                array.add(invorg.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Post-import handling is delegated entirely to the import helper, which receives this
        // plugin instance.
        MdcApplyBillImportHelper.afterImportData(e, model, view, this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // A copied bill gets the current user, department, settlement org and currency instead of
        // the source bill's values.
        applyUserInit();// 申请人、申请部门、结算组织
        initCurrency();
        DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billentryColl) {
            // seq is 1-based, so seq 3 maps to row index 2.
            int changeIndex = entry.getInt("seq") - 1; // 获取此时复制的行
            Object materialObj = entry.get("material");
            Object orderno = entry.get("orderno");
            Object qtyunit2ndObj = entry.get("qtyunit2nd");
            // Repeats the material handling of propertyChanged for the copied row: supplier
            // default, rework check, and clearing the version.
            if (materialObj != null) { // 物料
                // 供货方式默认值
                setSupplyDefalut(changeIndex);
                Object orderentryid = this.getModel().getValue("orderentryid", changeIndex);
                if (ObjectUtils.isNotEmpty(orderentryid)) {
                    QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
                    DynamicObject order =
                            BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                                    "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                                    new QFilter[] { filter });
                    if (null != order) {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        setReworkFlag(materialObj, entrys, changeIndex);
                    }
                }
                // 清空物料版本号
                this.getModel().setValue("mversion", null, changeIndex);
            }
            // Repeats the orderno lookup of propertyChanged. It adds no getExtQFilter condition,
            // does not load productline, and clears no product line.
            if (orderno != null) { // 工单号
                String stockno = orderno.toString();
                if (!StringUtils.isBlank(stockno)) {
                    QFilter filter = new QFilter("billno", "=", stockno);
                    // 取财务组织、结算组织、业务类型与工单一致的数据
                    filter.and(MdcApplyBillUtils.getOrderQFilter(this.getModel()));
                    // 加载工单对象，后续取第一个分录
                    DynamicObject order =
                            BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(this.getModel(), 0),
                                    "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
                                    new QFilter[] { filter });
                    if (order == null) {
                        MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                    } else {
                        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                        // 按工单第一个分录加载物料计划
                        DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
                                MdcApplyBillUtils.getEntityName(this.getModel(), 1),
                                "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
                                new QFilter[] { new QFilter("orderentryid", "=", entrys.get(0).getPkValue()) });
                        MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, this.getModel());
                        // 返工标志位处理
                        setReworkFlag(this.getModel().getValue("material", changeIndex), entrys, changeIndex);
                    }
                } else {
                    MdcApplyBillUtils.setStockInfo(null, changeIndex, this.getModel());
                }
            }
            // Same scale-sensitive equality check as the qtyunit2nd case.
            if (qtyunit2ndObj != null) {// 辅数量修改处理
                if (this.getModel().getValue("auditqty", changeIndex)
                        .equals(this.getModel().getValue("qty", changeIndex))) {
                    this.getModel().setValue("auditbaseqty", this.getModel().getValue("baseqty", changeIndex),
                            changeIndex);
                }
            }
            // Runs for every copied row. Rows without a material return early inside.
            setBizQtyAndUnit(changeIndex); // 换算基本数量
        }
    }

    /**
     * Sets settlecurrency to the base currency of the head org, and clears it when the org or its
     * currency map is missing.
     */
    private void initCurrency() {
        // 币种
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getLong("id"));
        if (map == null) {
            this.getModel().setValue("settlecurrency", null);
            return;
        }
        this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
    }
}
