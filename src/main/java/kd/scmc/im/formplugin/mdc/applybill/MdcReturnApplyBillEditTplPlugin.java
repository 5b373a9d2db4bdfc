/*
 * Runs the edit form of a request bill whose entry rows are tied to stock or order records. On
 * new, copied or imported data it fills the bill type, business type, material type, applicant,
 * department, accounting org, currency and per-row inspection org. While the user edits, it reacts
 * to field changes, narrows F7 lookup lists and switches row fields between editable and
 * read-only. Clicking "orderno" opens a filtered order list, and the close callback fills the
 * focused row and inserts more rows from the matching stock records. The page cache carries the
 * old and new header inventory org from propertyChanged to the confirm dialog's callback, which
 * then keeps or restores the org.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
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

/**
 * 退料申请单编辑界面插件
 */
public class MdcReturnApplyBillEditTplPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {
	/**
	 * Header and entry control keys that enableAll and disableAll switch together in a single
	 * setEnable call.
	 */
	private static final String[] allkeys = { "billentry", "unit", "auditqty", "biztime", "applyuser",
			"settlecurrency", "comment", "accountorg", "applydept", "biztype", "invorg", "applyuser", "addrow",
			"deleterow", "fillbatch", "attachmentpanel", "billtype" };
	/**
	 * Every key must name a BasedataEdit control on the form, because registerListener casts each
	 * one without a null check; beforeF7Select dispatches on these same property names.
	 */
	private static final String[] f7Keys = { "supplierid", "outwarehouseid", "outlocation", "warehouse", "location", "backfeedreason" };
	// 补料申请单类型
	private static final List<String> reqtypes = Arrays.asList("A", "B", "E");
	// 退料申请单类型
	private static final List<String> returntypes = Arrays.asList("C", "D");
	/**
	 * Used only by setInspectOrg, to log which fallback chose the inspection org.
	 */
	private static final Log logger = LogFactory.getLog(MdcReturnApplyBillEditTplPlugin.class);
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
		// The click on "orderno" goes to click(), which opens the order list; each F7 field in
		// f7Keys routes its lookup through beforeF7Select.
		this.addClickListeners("orderno");
		for (String f7Key : f7Keys) {
			BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registering here makes entryGridBindData run whenever grid rows are bound, so per-row
		// enablement follows the row data; a layout without the grid is skipped.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}

	/**
	 * 根据单据类型设置界面信息的变化
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// The app id picks the branch: "om" sets material type C and one fixed bill type number,
		// "pom" sets material type A and another, and any other app takes both values from the
		// parent view's custom parameters.
		String appId = this.getView().getFormShowParameter().getAppId();
		getModel().getValue("billtype");
		if (StringUtils.equals("om", appId)) {
			model.setValue("materialtype", "C");
			// Any status other than "A" returns here, which also skips applyUserInit and
			// initInspectOrg at the end of the method.
			if (!"A".equals((String) model.getValue("billstatus"))) {
				return;
			}
            QFilter qf = new QFilter("number", "=", "im_mdc_mftomreapplybill_BT_S");
			DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
					new QFilter[] { qf });
			DynamicObject billtype = (DynamicObject) model.getValue("billtype");
			// The bill type is replaced only when it is empty or its primary key differs from the
			// looked-up one. The lookup result is dereferenced directly, so that numbered bill
			// type must exist. beginInit/endInit keep the two setValue calls from firing
			// propertyChanged.
			if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
				model.beginInit();
				model.setValue("billtype", billTypeQuery);
				// Every branch sets the same business type, number WX110, together with the bill
				// type.
				DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
						new QFilter[] { new QFilter("number", "=", "WX110") });
				model.setValue("biztype", biztype);
				model.endInit();
			}
		} else if (StringUtils.equals("pom", appId)) {
			model.setValue("materialtype", "A");
			if (!"A".equals((String) model.getValue("billstatus"))) {
				return;
			}
            QFilter qf = new QFilter("number", "=", "im_mdc_mftreturnapplybill_BT_S");
			DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
					new QFilter[] { qf });
			DynamicObject billtype = (DynamicObject) model.getValue("billtype");
			if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
				model.beginInit();
				model.setValue("billtype", billTypeQuery);
				DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
						new QFilter[] { new QFilter("number", "=", "WX110") });
				model.setValue("biztype", biztype);
				model.endInit();
			}
		} else {
			if (!"A".equals((String) model.getValue("billstatus"))) {
				return;
			}
			// When there is no parent view or it carries no "billtype" parameter, the bill type
			// and material type stay as created, and only the applicant and inspection org are
			// initialised below.
			if (this.getView().getParentView() != null
					&& (this.getView().getParentView().getFormShowParameter().getCustomParam("billtype") != null)) {
				String billtypeStr = (String) this.getView().getParentView().getFormShowParameter()
						.getCustomParam("billtype");
				String materialtype = (String) this.getView().getParentView().getFormShowParameter()
						.getCustomParam("materialtype");
				model.setValue("materialtype", materialtype);
				QFilter qf = new QFilter("number", "=", billtypeStr);
				DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
						new QFilter[] { qf });
				DynamicObject billtype = (DynamicObject) model.getValue("billtype");
				if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
					model.beginInit();
					model.setValue("billtype", billTypeQuery);
					DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
							new QFilter[] { new QFilter("number", "=", "WX110") });
					model.setValue("biztype", biztype);
					model.endInit();
				}

			}
		}
		// Reached only for status "A", whichever branch ran above.
		applyUserInit();
		// 根据库存组织初始化质检组织
		initInspectOrg();

	}

	/**
	 * Loads only the orgRole field of the bos_org record and returns it as a boolean; a missing
	 * org gives false. For example, checkOrgWithFisqc(id, "fisqc") reads that org's fisqc flag.
	 */
	public static boolean checkOrgWithFisqc(Long orgId, String orgRole) {
		boolean result = false;
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", orgRole);
		if (null != org) {
			result = org.getBoolean(orgRole);
		}
		return result;
	}

	/**
	 * Applies setInspectOrg to every entry row, passing the header org each time.
	 */
	private void initInspectOrg() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			setInspectOrg(org, i);
		}
	}

	/**
	 * qcorg is cleared first, so the row ends empty if none of the fallbacks below yields an org.
	 * Order of choice: the inventory org itself when its fisqc flag is set, then the first org
	 * that getAllToOrg returns for view "06", then the first org of view "06" overall. The org
	 * argument is used only in the early-exit check.
	 */
	private void setInspectOrg(DynamicObject org, int i) {
		getModel().setValue("qcorg", null, i);
		DynamicObject entryReqOrg = (DynamicObject) getModel().getValue("invorg");
		if (entryReqOrg == null && org == null) {
			return;
		}
		Object invorg = getModel().getValue("invorg");
		Long invOrgId = getDyObjId(invorg);
		if (checkOrgWithFisqc(invOrgId, "fisqc")) {
			getModel().setValue("qcorg", invOrgId, i);
			logger.info("initOrgId:invOrgId");
		} else {
			List<Long> fromOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", invOrgId, true);
			if (fromOrgs.size() > 0) {
				getModel().setValue("qcorg", fromOrgs.get(0), i);
				logger.info("initOrgId:fromOrgs.get(0)");
			} else {
				List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("06", false);
				if (orgIds.size() > 0) {
					getModel().setValue("qcorg", orgIds.get(0), i);
					logger.info("initOrgId:orgIds.get(0)");
				}
			}
		}

	}

	/**
	 * 物料质检核对查询,返回质检过的物料ID集合
	 * 
	 * @param materialIDSet
	 * @param orgID
	 * @return
	 */
	public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIDSet, Long orgID) {
		// Returns null, not an empty set, for missing or empty material ids, a null or zero org
		// id, or a null query result; callers must check for null.
		if (materialIDSet == null || materialIDSet.size() < 1 || orgID == null || orgID == 0) {
			return null;
		}
		// Matches inspection configs for the given material masters that have status C, are
		// enabled and are visible to the org under its base-data sharing rules.
		QFilter qFilter = new QFilter("masterid", "in", materialIDSet);
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg", orgID));
		Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg",
				"id,entryentity,entryentity.inspecttype,entryentity.nocheckflag,masterid", qFilter.toArray());
		if (dyMap == null) {
			return null;
		}
		// Each key is "masterId_orgId". For example, master 100 checked for org 7 yields "100_7".
		Set<String> returnMaterialIDSet = new HashSet<>(10);
		for (Map.Entry<Object, DynamicObject> entry : dyMap.entrySet()) {
			boolean isUpdateFlag = false;
			DynamicObject inspectObj = entry.getValue();
			DynamicObjectCollection entryeEntity = inspectObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject dyn : entryeEntity) {
				DynamicObject inspectType = dyn.getDynamicObject("inspecttype");
				Object number = inspectType.get("number");
				boolean nocheckflag = dyn.getBoolean("nocheckflag");
				// A config counts when at least one of its entries has inspect type number
				// qcpp-005_S with nocheckflag off; further entries cannot undo a match.
				if ("qcpp-005_S".equals(number) && !nocheckflag) {
					isUpdateFlag = true;
				}
			}
			if (isUpdateFlag) {
				returnMaterialIDSet.add(inspectObj.getDynamicObject("masterid").getPkValue() + "_" + orgID);
			}
		}
		return returnMaterialIDSet;
	}

	/**
	 * 获取动态实体的id
	 * 
	 * @param dyObj
	 *            ( DynamicObject)
	 * @return
	 */
	public static Long getDyObjId(Object dyObj) {
		// A DynamicObject gives its "id" as a long and a Long is returned as is; any other type,
		// such as a String id, gives null.
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		} else if (dyObj instanceof Long) {
			return (Long) dyObj;
		} else {
			return null;
		}
	}

	/**
	 * Needs a header org, else nothing is set. The accounting org comes from getCompanyByOrg and
	 * is set to null when that returns no map. The applicant is the current user, and the
	 * department is the first id from getUserDeptAndOrgDeptUnion.
	 */
	private void applyUserInit() {
		DynamicObject applyOrg = (DynamicObject) getModel().getValue("org");
		if (applyOrg == null) {
			return;
		}
		Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(applyOrg.getLong("id"), Boolean.FALSE,
				Boolean.TRUE);
		Object settleOrgId = null;
		if (map != null) {
			settleOrgId = map.get("id");
		}
		getModel().setValue("accountorg", settleOrgId);
		long userId = UserServiceHelper.getCurrentUserId();
		QFilter qFilter = new QFilter("id", "=", userId);
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { qFilter });
		// The user record loaded from cache is passed on and dereferenced there, so the current
		// user must exist in bos_user.
		List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
		getModel().setValue("applyuser", user);
		if (CollectionUtils.isNotEmpty(union)) {
			getModel().setValue("applydept", union.get(0));
		} else {
			// 申请人所属部门不在申请组织内时，清空申请部门
			getModel().setValue("applydept", null);
		}
	}

	/**
	 * 通过申请人与申请组织找到符合条件的部门id集合deptId
	 * 
	 * @param applyUser
	 *            申请人
	 * @param applyOrg
	 *            申请组织
	 * @return 部门id集合
	 */
	private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
		// 获取申请组织相关部门
		List<Long> orgDepts = OrgUnitServiceHelper
				.getAdminOrgRelation(Collections.singletonList((Long) applyOrg.getPkValue()), true);
		// Walks the user's department rows. A department is kept when the org has no related
		// departments, which means no restriction, or when it is among them. Main-job departments
		// go to the front and part-time ones to the back, so index 0 prefers a main job. For
		// example, rows [D1 part-time, D2 main] give [D2, D1].
		DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
		List<Long> deptId = new ArrayList<>();
		for (DynamicObject dept : deptList) {
			Boolean isPartJob = dept.getBoolean("ispartjob");
			DynamicObject dpt = dept.getDynamicObject("dpt");
			if (dpt == null) {
				continue;
			}
			Long id = dpt.getLong("id");
			if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
				if (isPartJob) {
					deptId.add(id);
				} else {
					deptId.add(0, id);
				}
			}
		}
		return deptId;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatches on the property name to the filter method for that field; any other name
		// leaves the lookup unchanged.
		String fieldKey = e.getProperty().getName();
		switch(fieldKey) {
		case "supplierid":
			supplierFieldBeforeF7Select(e);
			break;
		case "outwarehouseid":
			outwareHouseFieldBeforeF7Select(e);
			break;
		case "outlocation":
			outlocationFieldBeforeF7Select(e);
			break;
		case "warehouse":
			warehouseFieldBeforeF7Select(e);
			break;
		case "location":
			locationFieldBeforeF7Select(e);
			break; 
		case "backfeedreason":
			backfeedreasonBeforeF7Select(e);
			break;
		default:
            break;
			
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Status "D" locks every key in allkeys. Status "A" unlocks them and then re-derives
		// per-row enablement. Any other status leaves the layout as it is.
		String status = (String) getModel().getValue("billstatus");
		if ("D".equals(status)) {
			disableAll();
		} else if ("A".equals(status)) {
			this.enableAll();
			setEntryEnable();
			// Enables outwarehouseid on each row only where that row already has an outinvorg.
			this.setEntryEnable(getModel().getFilterEntryRowCount("billentry"));
		}
		String billcretype = (String) getModel().getValue("billcretype");
		// A billcretype of "4" locks the bill type whatever the status.
		if (StringUtils.equals("4", billcretype)) {
			this.getView().setEnable(false, new String[] { "billtype" });
		}
	}

	/**
	 * Covers rows 0 to size-1, setting outwarehouseid editable only when the row's outinvorg is
	 * set.
	 */
	private void setEntryEnable(int size) {
		for (int i = 0; i < size; i++) {
			if (getModel().getValue("outinvorg", i) == null) {
				this.getView().setEnable(false, i, new String[] { "outwarehouseid" });
			} else
				this.getView().setEnable(true, i, new String[] { "outwarehouseid" });
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		// The selected rows are read for every operation but used only by the entry close/unclose
		// branch.
		int[] selectRows = entryGrid.getSelectRows();
		// 关闭分录和反关闭分录
		if ("entryclose".equals(op.getOperateKey()) || "entryunclose".equals(op.getOperateKey())) {
			// Closing or unclosing needs at least one selected row. Otherwise the operation is
			// cancelled with a tip.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行分录。",
						"MdcReturnApplyBillEditTplPlugin_0", "scmc-mm-mdc", new Object[0]));
				args.setCancel(true);
			} else {
				// Selected entry primary keys are joined with "@" after each one, trailing
				// separator included. For example, keys 11 and 12 give "11@12@", passed to the
				// operation as "entryids".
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
			// Audit and unaudit receive the root control key of the current layout as
			// "layoutname".
			String name = ((BillView) this.getView()).getRootControl().getKey();
			op.getOption().setVariableValue("layoutname", name);
		}
		// 新增行校验
		if ("newentry".equals(op.getOperateKey())) {
			// A new row is refused while the header inventory org is empty; closedCallBack's own
			// invocation of newentry passes through this check too.
			Object invorg = getModel().getValue("invorg");
			if (invorg == null) {
				this.getView().showTipNotification(ResManager.loadKDString("库存组织为空，不能新增行。",
						"MdcReturnApplyBillEditTplPlugin_1", "scmc-mm-mdc", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operate = e.getOperateKey();
		// 关闭分录和反关闭分录
		if ("entryclose".equals(operate) || "entryunclose".equals(operate)) {
			// Refreshes only after a successful close/unclose, so the reloaded rows show their new
			// state.
			if (e.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		} else if ("unsubmit".equals(operate) || "unaudit".equals(operate)) {
			enableAll();
			setEntryEnable();
		}
		if ("newentry".equals(operate)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
			// The selected row after newentry gets isadd "1", which setEntryEnable(RowDataEntity)
			// uses to allow editing productline when the row has no order number.
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			getModel().setValue("isadd", "1", rowIndex);
		}
		if ("submit".equals(operate)) {
			setEntryEnable();
		}
	}

	/**
	 * Unlocks unit and auditqty on every entry row, after a submit, unsubmit, unaudit or a bind in
	 * status "A".
	 */
	private void setEntryEnable() {
		DynamicObjectCollection billEntrys = getModel().getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < billEntrys.size(); i++) {
			this.getView().setEnable(Boolean.TRUE, i, new String[] { "unit", "auditqty" });
		}
	}

	private void enableAll() {
		this.getView().setEnable(true, allkeys);
	}

	private void disableAll() {
		this.getView().setEnable(false, allkeys);
	}

	@Override
	public void click(EventObject evt) {
		// 带出
		if (MdcApplyBillUtils.valOrgIsNull(getModel(), getView())) {
			return;
		}
		Control sourceField = (Control) evt.getSource();
		String key = sourceField.getKey();
		if (StringUtils.equals(key, "orderno")) {
			showBillList();
		}
	}

	private void showBillList() {
		// Opens a multi-select list of the order entity that getEntityName returns for argument 0,
		// limited by the order filter, plan status C and a transaction type that allows
		// off-request feeding.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(MdcApplyBillUtils.getEntityName(getModel(), 0), true);
		List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
		filters.add(MdcApplyBillUtils.getOrderQFilter(getModel()));
		filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
		filters.add(new QFilter("transactiontype.isoffreqallowed", "=", true));
		// 按分录生产线过滤
		DynamicObject productline = (DynamicObject) getModel().getValue("productline", this.getSelectEntryRowIndex());
		if (productline != null) {
			filters.add(new QFilter("treeentryentity.productline", "=", productline.getPkValue()));
		}
		QFilter extQFilter = getExtQFilter();
		if (extQFilter != null) {
			filters.add(extQFilter);
		}
		// The "orderno" action id routes the list's return data to the matching branch of
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "orderno");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 子类可重写以扩展订单过滤条件
	 */
	public QFilter getExtQFilter() {
		// Returning null adds no filter; subclasses can return one, which showBillList and the
		// orderno branch of propertyChanged add to their order queries.
		return null;
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		getPageCache().put("flag", "1");
		this.getSelectEntryRowIndex();
		if ("orderno".equals(closedCallBackEvent.getActionId())) {
			// An empty or missing selection ends the callback with no change to the rows.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty())
				return;
			// productline is loaded only for the prop_mftstock stock entity, matching the only
			// branch below that copies it.
			String field = "id,billtype,orderno,orderid,orderentryid,billno,bdproject,tracknumber";
			String entityName = MdcApplyBillUtils.getEntityName(getModel(), 1);
			if ("prop_mftstock".equals(entityName)) {
				field += ",productline";
			}
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
			// Needs a selected row as the insertion anchor; without one, nothing is filled.
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			DynamicObjectCollection billentry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("billentry");
			List<Object> pkValues = new ArrayList<>();
			// The list rows' entry primary keys are the order entry ids, and each one is looked up
			// in the stock entity below.
			rows.forEach(t -> pkValues.add(t.getEntryPrimaryKeyValue()));
			DynamicObject[] stock = BusinessDataServiceHelper.load(entityName, field,
					new QFilter[] { new QFilter("orderentryid", "in", pkValues) });
			// Keyed by order entry id; if two stock records share one id, the later one wins.
			Map<Long, DynamicObject> fieldMapping = new HashMap<>(16);
			for (int i = 0; i < stock.length; i++) {
				Long orderentryid = (Long) stock[i].getDynamicObject("orderentryid").getPkValue();
				fieldMapping.put(orderentryid, stock[i]);
			}
			boolean flag = true;
			// newentry appends a blank row whose last copy is kept as a template and removed
			// again, so later picks can be deep clones of a fully defaulted row.
			this.getView().invokeOperation("newentry");
			DynamicObject tempt = billentry.get(billentry.size() - 1);
			billentry.remove(tempt);
			DynamicObject dynamicObject = new DynamicObject();
			// Picks are processed in selection order, and ids with no stock record are skipped
			// without using up the focused row. The first match fills the focused row in place,
			// and each later match is inserted right after the previous one. For example, with
			// focused row 2 and picks A, B, C: A fills row 2, B goes to row 3 and C to row 4.
			for (int i = 0; i < pkValues.size(); i++) {
				Long o = (Long) pkValues.get(i);
				DynamicObject res = fieldMapping.get(o);
				if (res == null) {
					continue;
				}
				if (flag) {
					dynamicObject = billentry.get(rowIndex);
				} else {
					dynamicObject = (DynamicObject) OrmUtils.clone(tempt, true, true);
				}
				dynamicObject.set("orderno", res.getString("orderno"));
				dynamicObject.set("orderid", res.get("orderid"));
				DynamicObject orderEntryf7 = res.getDynamicObject("orderentryid");
				dynamicObject.set("orderentryid", orderEntryf7.getPkValue());
				dynamicObject.set("orderentryseq", orderEntryf7.get("entryseq"));
				dynamicObject.set("srcbillnumber", res.get("billno"));
				dynamicObject.set("mainbillnumber", res.get("billno"));
				dynamicObject.set("mainbillid", res.getPkValue());
				dynamicObject.set("mainbillentity", MdcApplyBillUtils.getEntityName(getModel(), 1));
				// 维修备料带出客户、项目和工卡
				if ("pom_mrostock".equals(entityName)) {
					DynamicObject project = orderEntryf7.getDynamicObject("project");
					dynamicObject.set("customer", orderEntryf7.get("customer"));
					dynamicObject.set("project", project);
					dynamicObject.set("headproject", project);
					dynamicObject.set("workcard", orderEntryf7.get("workcard"));
				} else {
					// Non-repair stock sources carry the source bill fields, the track number, and
					// the project taken from bdproject.
					dynamicObject.set("srcbilltype", res.get("billtype"));
					dynamicObject.set("srcbillnumber", res.get("billno"));
					dynamicObject.set("srcbillid", res.get("id"));
					dynamicObject.set("tracknumber", res.get("tracknumber"));
					dynamicObject.set("project", res.get("bdproject"));
				}
				if ("prop_mftstock".equals(entityName)) {
					dynamicObject.set("productline", res.get("productline"));
				}
				// Only the first match overwrites the existing row; the flag turns off so later
				// matches are inserted instead.
				if (flag) {
					flag = false;
					continue;
				}
				rowIndex++;
				billentry.add(rowIndex, dynamicObject);
			}
			// The rows were changed directly in the data entity, so the grid needs this explicit
			// refresh to show them.
			this.getView().updateView("billentry");
		} else if ("mftreqbind".equals(closedCallBackEvent.getActionId())) {
			// Any cached group other than "0", a missing (null) one included, is written to
			// materialgroup on every selected row.
			String group = getPageCache().get("mftreqbindgroup");
			if (!"0".equals(group)) {
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
				int[] selectRows = entryGrid.getSelectRows();
				for (int i = 0; i < selectRows.length; i++) {
					getModel().setValue("materialgroup", group, selectRows[i]);
				}
			}
		}
	}

	/**
	 * 
	 * 获取当前焦点分录
	 * 
	 * @return
	 */
	public int getSelectEntryRowIndex() {
		// Gives the first selected row index, or -1 when no row is selected.
		int currentEntryIndex = -1;
		EntryGrid entryGrid = (EntryGrid) getView().getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// The row index comes from the first entry of the change set.
		int changeIndex = e.getChangeSet()[0].getRowIndex();
		switch (key) {
		case "orderno":
			String stockno = (String) this.getModel().getValue("orderno", changeIndex);
			if (!StringUtils.isBlank(stockno)) {
				// Looks up the order by bill number, limited by the subclass filter and the order
				// filter, loading only its tree entries.
				QFilter filter = new QFilter("billno", "=", stockno);
				QFilter extQFilter = getExtQFilter();
				if (extQFilter != null) {
					filter.and(extQFilter);
				}
				filter.and(MdcApplyBillUtils.getOrderQFilter(getModel()));
				DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
						"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
						new QFilter[] { filter });
				// With no matching order the row's stock info is cleared; for prop_mftstock,
				// productline on the focused row is emptied and made editable.
				if (order == null) {
					MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
					// 未找到生产订单,生产线字段可以编辑并默认为空
					String entityName = MdcApplyBillUtils.getEntityName(getModel(), 1);
					if ("prop_mftstock".equals(entityName)) {
						this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
						this.getView().setEnable(Boolean.TRUE, this.getSelectEntryRowIndex(),
								new String[] { "productline" });
					}
				} else {
					DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
					// The stock record is matched to the order's first tree entry, so a found
					// order must have at least one.
					DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(
							MdcApplyBillUtils.getEntityName(getModel(), 1),
							"productline,orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject",
							new QFilter[] {
									new QFilter("orderentryid", "=", entrys.get(0).getPkValue()) });
					MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, getModel());
					this.setReworkFlag(getModel().getValue("material", changeIndex), entrys, changeIndex);
				}
			} else {
				MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
				// 生产订单号为空,生产线字段可以编辑并默认为空
				String entityName = MdcApplyBillUtils.getEntityName(getModel(), 1);
				if ("prop_mftstock".equals(entityName)) {
					this.getModel().setValue("productline", null, this.getSelectEntryRowIndex());
					this.getView().setEnable(Boolean.TRUE, this.getSelectEntryRowIndex(),
							new String[] { "productline" });
				}
			}
			// outinvorg is read without a row index, and it alone decides whether this row's
			// outwarehouseid is editable.
			Object outinvorg = this.getModel().getValue("outinvorg");
			if (null != outinvorg) {
				this.getView().setEnable(Boolean.TRUE, changeIndex, new String[] { "outwarehouseid" });
			} else {
				this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "outwarehouseid" });
			}
			break;
		case "material":
			// A new material resets the supplier default, sets the rework flag from the linked
			// order's tree entries, clears the version and recomputes checkback for the row's
			// inventory org.
			setSupplyDefalut(changeIndex);
			Object orderentryid = getModel().getValue("orderentryid", changeIndex);
			if (ObjectUtils.isNotEmpty(orderentryid)) {
				QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
				DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
						"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
						new QFilter[] { filter });
				if ( null != order) {
					DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
					this.setReworkFlag(e.getChangeSet()[0].getNewValue(), entrys, changeIndex);
				}
			}
			getModel().setValue("mversion", null, changeIndex);
			DynamicObject invorg = (DynamicObject) getModel().getValue("invorg", changeIndex);
			setCheckBack(invorg, changeIndex);
			break;
		case "supplymode":
			setSupplyDefalut(changeIndex);
			break;
		case "warehouse":
			// Any warehouse change clears location, which stays editable only when the new
			// warehouse has isopenlocation set.
			DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse", changeIndex);
			if (warehouse != null) {
				boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
				getModel().setValue("location", null, changeIndex);
				this.getView().setEnable(Boolean.valueOf(isOpenLocation), changeIndex,
						new String[] { "location" });
			} else {
				this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "location" });
				getModel().setValue("location", null, changeIndex);
			}
			break;
		case "outwarehouseid":
			DynamicObject outwarehouseid = (DynamicObject) this.getModel().getValue("outwarehouseid", changeIndex);
			if (outwarehouseid == null) {
				// Clearing the outbound warehouse also clears its location.
				this.getModel().setValue("outlocation", null, changeIndex);
			}
			break;
		case "unit":
		case "qty":
		case "auditqty":
			// Any change to unit or quantity re-derives the base and unpicked quantities for the
			// row.
			setBizQtyAndUnit(changeIndex);
			break;
		case "qtyunit2nd":
			// BigDecimal.equals also compares scale, so 1.0 and 1.00 count as different here and
			// the base quantity is then not copied.
			if (getModel().getValue("auditqty", changeIndex).equals(getModel().getValue("qty", changeIndex))) {
				getModel().setValue("auditbaseqty", getModel().getValue("baseqty", changeIndex), changeIndex);
			}
			break;
		case "outinvorg":
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (null != newValue) {
				this.getView().setEnable(Boolean.TRUE, changeIndex, new String[] { "outwarehouseid" });
			} else {
				// Removing the outbound org clears the outbound warehouse and locks it.
				this.getModel().setValue("outwarehouseid", null, changeIndex);
				this.getView().setEnable(Boolean.FALSE, changeIndex, new String[] { "outwarehouseid" });
			}
			break;
		case "invorg":
			DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// Null orgs are cached as "" so setValueNoChange can turn them back into null.
			String newtran = "";
			String oldtran = "";
			if (newObj != null) {
				newtran = newObj.getPkValue().toString();
			}
			if (oldObj != null) {
				oldtran = oldObj.getPkValue().toString();
			}

			getPageCache().put("newheadinvorg", newtran);
			getPageCache().put("oldheadinvorg", oldtran);
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
			// At this point the cached old id equals oldtran, so the confirm appears only when an
			// old org existed, the id really changed and the bill has entry rows.
			if (oldObj != null && !newtran.equals(getPageCache().get("oldheadinvorg")) && entryEntity != null
					&& !entryEntity.isEmpty()) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("headinvorgchange", this);
				String confirmTip = ResManager.loadKDString("切换库存组织将清除物料明细信息，是否切换？",
						"MdcReturnApplyBillEditTplPlugin_2", "scmc-mm-mdc", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

			}

			break;
		case "qcorg":
			DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// A new inspection org recomputes the row's checkback against that org.
			setCheckBack(newOrg, changeIndex);
			break;
		default:
			break;
		}

	}

	/**
	 * checkback becomes true only when queryMaterialQCIsTrueInfo finds a qualifying config for the
	 * row's material master; a null org or material makes the query return null, giving false.
	 */
	private void setCheckBack(DynamicObject newOrg, int changeIndex) {
		Object material = getModel().getValue("materialmasterid", changeIndex);
		Long materialMasterId = getDyObjId(material);
		Long invOrgId = getDyObjId(newOrg);
		Set<Object> materialMasterIds = new HashSet<>(16);
		materialMasterIds.add(materialMasterId);
		Set<String> materialQCIsTrueInfo = queryMaterialQCIsTrueInfo(materialMasterIds, invOrgId);
		if (materialQCIsTrueInfo != null && materialQCIsTrueInfo.size() > 0) {
			getModel().setValue("checkback", true, changeIndex);
		} else {
			getModel().setValue("checkback", false, changeIndex);
		}
	}

	/**
	 * Writes rework without a row index, only when the material master equals that of a tree entry
	 * with producttype "C". It only ever sets true and never clears the flag.
	 */
	private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
		if (ObjectUtils.isEmpty(obj)) {
			return;
		}
		DynamicObject material = (DynamicObject) (obj);
		long reqMaterId = material.getDynamicObject("masterid").getLong("id");

		for (DynamicObject order : entrys) {
			if (StringUtils.equals("C", order.getString("producttype"))) {
				if (reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
					this.getModel().setValue("rework", true);
				}
			}
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("headinvorgchange", messageBoxClosedEvent.getCallBackId())) {
			// Yes deletes all entry rows and keeps the new org; any other answer restores the old
			// one. Both go through setValueNoChange, so the change does not prompt again.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getModel().deleteEntryData("billentry");
				this.setValueNoChange("invorg", getPageCache().get("newheadinvorg"));
			} else {

				this.setValueNoChange("invorg", getPageCache().get("oldheadinvorg"));
			}
		}
	}

	/**
	 * The value must be a String org id from the page cache; "" becomes null. Init mode keeps
	 * propertyChanged from firing, so updateView must refresh the field by hand.
	 */
	private void setValueNoChange(String keystr, Object oldObj) {
		getModel().beginInit();
		Long newOrg;
		if ("".equals((String) oldObj)) {
			newOrg = null;
		} else {
			newOrg = Long.valueOf((String) oldObj);
		}
		getModel().setValue(keystr, newOrg);
		getModel().endInit();
		getView().updateView(keystr);
	}

	private void setBizQtyAndUnit(int changeIndex) {
		IDataModel model = this.getModel();
		// 重算换算关系相关信息
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", changeIndex);
		// Rows without a material are skipped, since conversion needs its master.
		if (materialInvInfo == null) {
			return;
		}
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", changeIndex);
		BigDecimal qty = (BigDecimal) model.getValue("qty", changeIndex);
		DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", changeIndex);
		// Both quantities are converted from the row unit to the base unit through the material
		// master's conversion.
		BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
				(DynamicObject) model.getValue("unit", changeIndex), auditqty, baseUnit);
		BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
				(DynamicObject) model.getValue("unit", changeIndex), qty, baseUnit);
		BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
		BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");
		// Init mode stops these derived writes from re-entering propertyChanged, and updateViewRow
		// then redraws the row.
		model.beginInit();
		model.setValue("auditbaseqty", auditbaseQty, changeIndex);
		model.setValue("baseqty", baseQty, changeIndex);
		// Unpicked = requested minus already used. For example, auditqty 10 with useoutqty 4 gives
		// unpickqty 6, and the base fields follow the same rule.
		model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", changeIndex)),
				changeIndex);
		model.setValue("unpickbaseqty",
				auditbaseQty.subtract((BigDecimal) model.getValue("useoutbaseqty", changeIndex)), changeIndex);
		model.endInit();
		BillViewHelper.updateViewRow(getView(), changeIndex, "billentry");
	}

	private void setSupplyDefalut(int changeIndex) {
		String supplymode = (String) getModel().getValue("supplymode", changeIndex);
		DynamicObject invorg = (DynamicObject) getModel().getValue("invorg");
		// Acts only when supply mode is "bos_org" and the header inventory org is set. The first
		// owner wins; with no owners the org itself is used when it is an accounting org.
		// Otherwise the supplier is left unchanged.
		if ("bos_org".equals(supplymode) && invorg != null) {
			Long orgId = (Long) invorg.getPkValue();
			List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
			if (!ownerArray.isEmpty()) {
				getModel().setValue("supplierid", ownerArray.get(0), changeIndex);
			} else {
				if ((Boolean) invorg.get("fisaccounting")) {
					getModel().setValue("supplierid", invorg, changeIndex);
				}
			}
		}
	}

	private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
		// The focused row must have an outbound warehouse; otherwise the lookup is cancelled with
		// a tip.
		int seq = this.getSelectEntryRowIndex();
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehouseid", seq);
		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入调出仓库。",
					"MdcReturnApplyBillEditTplPlugin_3", "scmc-mm-mdc", new Object[0]));
			e.setCancel(true);
			return;
		}
		locationFilter(warehouse, e);
	}

	/**
	 * 货位过滤
	 * 
	 * @param warehouseold
	 * @param e
	 */
	private void locationFilter(DynamicObject warehouseold, BeforeF7SelectEvent e) {
		List<Object> locationList = new ArrayList<>(16);
		// The warehouse is reloaded in full to read its location entries. The list is limited to
		// those location ids, and rows without a location are skipped.
		DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseold.getPkValue(), "bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		DynamicObject obj;
		for (int i = 0; i < col.size(); i++) {
			obj = col.get(i);
			DynamicObject location = (DynamicObject) obj.get("location");
			if (location != null) {
				locationList.add(location.getPkValue());
			}
		}
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qfilter = new QFilter("id", "in", locationList);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	private void backfeedreasonBeforeF7Select(BeforeF7SelectEvent e) {
		String reqtype = (String) getModel().getValue("reqtype");
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

		QFilter qfilter;
		// Request types A, B and E show reasons whose group attribute is B, and C and D show
		// attribute A; any other type, null included, adds no filter.
		if (reqtypes.contains(reqtype)) {
			qfilter = new QFilter("feedreasongroup.groupattribute", "=", "B");
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if (returntypes.contains(reqtype)) {
			qfilter = new QFilter("feedreasongroup.groupattribute", "=", "A");
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
		// The focused row must have an outbound inventory org before its warehouses can be listed.
		int seq = this.getSelectEntryRowIndex();
		DynamicObject org = (DynamicObject) this.getModel().getValue("outinvorg", seq);
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入调出库存组织。",
					"MdcReturnApplyBillEditTplPlugin_4", "scmc-mm-mdc", new Object[0]));
			e.setCancel(true);
			return;
		}
		warehouseFilter(org, e);
	}

	private void warehouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
		// Warehouse ids come from getAllFinishInitWarehouseIDs for the org, with null ids dropped.
		Long[] warehouseids = MdcApplyBillUtils
				.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
		List<Long> ids = new ArrayList<>();
		for (Long warehouseid : warehouseids) {
			if (warehouseid != null) {
				ids.add(warehouseid);
			}
		}
		if (!ids.isEmpty()) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "in", ids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
		int seq = this.getSelectEntryRowIndex();
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", seq);
		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入仓库。",
					"MdcReturnApplyBillEditTplPlugin_5", "scmc-mm-mdc", new Object[0]));
			e.setCancel(true);
			return;
		}
		locationFilter(warehouse, e);
	}

	private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
		// The header inventory org must be set before warehouses can be listed.
		DynamicObject org = (DynamicObject) this.getModel().getValue("invorg");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入库存组织。",
					"MdcReturnApplyBillEditTplPlugin_6", "scmc-mm-mdc", new Object[0]));
			e.setCancel(true);
			return;
		}
		warehouseFilter(org, e);
	}

	private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
		int index = this.getSelectEntryRowIndex();
		String supplyfield = (String) this.getModel().getValue("supplymode", index);
		DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
		// Only in "bos_org" supply mode with a header inventory org is the list limited, to the
		// org's owners plus the org itself when it is an accounting org.
		if ("bos_org".equals(supplyfield) && invorg != null) {
			ArrayList<Object> array = new ArrayList<>();
			Long orgId = (Long) invorg.getPkValue();
			List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);
			array.addAll(ownerArray);
			if ((Boolean) invorg.get("fisaccounting")) {
				array.add(invorg.get("id"));
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
		}
	}

	/**
	 * 导入后操作
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Post-import handling is delegated to the shared helper together with this plugin
		// instance.
		MdcApplyBillImportHelper.afterImportData(e, model, view, this);
	}

	/**
	 * 职能：单据复制后触发
	 * 
	 * @param e
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		// A copy re-derives applicant, department, accounting org and currency for the current
		// user and org instead of keeping the source bill's values.
		applyUserInit();
		initCurrency();
		DynamicObjectCollection billentryColl = dataEntity
				.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : billentryColl) {
			// seq is 1-based, so seq 3 maps to row index 2.
			int changeIndex = entry.getInt("seq") - 1;
			Object materialObj = entry.get("material");
			Object orderno = entry.get("orderno");
			Object qtyunit2ndObj = entry.get("qtyunit2nd");
			// Repeats the material handling of propertyChanged, leaving out the checkback update.
			if (materialObj != null) {
				setSupplyDefalut(changeIndex);
				Object orderentryid = getModel().getValue("orderentryid", changeIndex);
				if (ObjectUtils.isNotEmpty(orderentryid)) {
					QFilter filter = new QFilter("treeentryentity.id", "=", orderentryid);
					DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
							"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
							new QFilter[] { filter });
					if ( null != order) {
						DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
						this.setReworkFlag(materialObj, entrys, changeIndex);
					}
				}
				getModel().setValue("mversion", null, changeIndex);
			}
			// Repeats the orderno lookup of propertyChanged for copied rows, without the subclass
			// filter or the productline handling.
			if (orderno != null) {
				String stockno = orderno.toString();
				if (!StringUtils.isBlank(stockno)) {
					QFilter filter = new QFilter("billno", "=", stockno);
					filter.and(MdcApplyBillUtils.getOrderQFilter(getModel()));
					DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 0),
							"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
							new QFilter[] { filter });
					if (order == null) {
						MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
					} else {
						DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
						DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(getModel(), 1),
								"orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[] {
										new QFilter("orderentryid", "=", entrys.get(0).getPkValue()) });
						MdcApplyBillUtils.setStockInfo(stockdym, changeIndex, getModel());
						this.setReworkFlag(getModel().getValue("material", changeIndex), entrys, changeIndex);
					}
				} else {
					MdcApplyBillUtils.setStockInfo(null, changeIndex, getModel());
				}
			}
			// Same auditqty/qty equality rule as the qtyunit2nd case of propertyChanged.
			if (qtyunit2ndObj != null) {
				if (getModel().getValue("auditqty", changeIndex).equals(getModel().getValue("qty", changeIndex))) {
					getModel().setValue("auditbaseqty", getModel().getValue("baseqty", changeIndex), changeIndex);
				}
			}
			// Runs for every row; rows without a material return early inside.
			setBizQtyAndUnit(changeIndex);
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> entities = e.getRows();
		// Each bound row gets its own productline and outwarehouseid enablement from its data.
		entities.forEach(entry -> {
			setEntryEnable(entry);
		});
	}

	private void setEntryEnable(RowDataEntity row) {
		IFormView view = this.getView();
		// productline is editable only on rows added through newentry (isadd set) that have no
		// order number; rows with an order number take their productline from the stock record.
		if (!row.getDataEntity().getBoolean("isadd")) {
			view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
		} else {
			if (row.getDataEntity().getString("orderno") != null
					&& row.getDataEntity().getString("orderno").length() > 0) {
				view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "productline" });
			} else {
				view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "productline" });
			}
		}

		// outwarehouseid is editable only while the row's outinvorg is set, the same rule the
		// field handlers apply.
		DynamicObject outinvorg = row.getDataEntity().getDynamicObject("outinvorg");
		if (null != outinvorg) {
			view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "outwarehouseid" });
		} else {
			view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "outwarehouseid" });
		}
	}

	/**
	 * 根据组织自行设置记账本位币
	 */
	private void initCurrency() {
		// The settlement currency is the base currency that getCurrencyAndExRateTable returns for
		// the header org; a null org or a null map clears it.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			getModel().setValue("settlecurrency", null);
			return;
		}
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
		if (map == null) {
			getModel().setValue("settlecurrency", null);
			return;
		}
		getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
	}
}
