/*
 * Drives the edit form that finds stock differences after backflush and shares them across
 * production orders. A query rebuilds two grids: "billentry" from inventory rows returned by an
 * extension plugin, and "billentry1" from production order entries that had posted inbound
 * receipts in the date range. Users edit counted quantities, and each edit recalculates the
 * difference columns. The share, unshare, generate and ungenerate operations are checked here,
 * then run through a modal progress form whose close callback reports counts and can chain the
 * next step. The page cache carries state between handlers: the last changed filter field, an old
 * organization id, a chain marker, and a flag that stops change handling from re-entering itself.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.helper.InvDiffShareQueryDataHelper;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IMftBackDiffShareQueryExt;
import kd.scmc.im.opplugin.mdc.utils.BackDiffShareAuxMatchUtil;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bill plugin that also implements the click, row-click, F7, hyperlink and grid-bind listener
 * interfaces, and registers itself for them in registerListener.
 */
public class MftBackDiffShareEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(MftBackDiffShareEdit.class);

    /**
     * Header filter fields. When one of them changes, propertyChanged stores its key under
     * "operateBaseInfo" in the page cache. Save and submit are then refused until a new query
     * resets that entry to "0", so adding a key here makes changes to that field block saving the
     * same way.
     */
    private static Set<String> fieldKeySet = new HashSet<>(16);

    static {
        fieldKeySet.add("producedept");
        fieldKeySet.add("indatestart");
        fieldKeySet.add("indateend");
        fieldKeySet.add("invorg");
        fieldKeySet.add("smaterial");
        fieldKeySet.add("ematerial");
        fieldKeySet.add("mulshift");
        fieldKeySet.add("mulwarehouse");
        fieldKeySet.add("mullocation");


        fieldKeySet.add("isinvtime");
        fieldKeySet.add("invtime");

    }
    /**
     * 获取生产订单查询的字段
     *
     * @return
     */
    private static String getMftOrderSelects() {
        // Field list for the pom_mftorder query in insertBillEntry. getmftBillEntry reads billno,
        // transactiontype and the treeentryentity fields by exactly these names, and inwardept
        // feeds its close-date lookup, so a rename here needs the same change there.
        return "billno,id,org,transactiontype,treeentryentity.id,treeentryentity.bdproject,"
                + "treeentryentity.producttype,treeentryentity.material,"
                + "treeentryentity.unit,treeentryentity.producedept,treeentryentity.qty,"
                + "treeentryentity.baseunit,treeentryentity.baseqty,treeentryentity.tracknumber,"
                + "treeentryentity.configuredcode,treeentryentity.inwardept,treeentryentity.closebookdate,treeentryentity.closetime,treeentryentity.bizstatus";
    }


    /**
     * Wires the grids and fields to this plugin: hyperlink clicks on the order grid "billentry1",
     * row clicks on "billentry", a click listener for "orderno", and before-F7 filtering for each
     * listed basedata field. Each field is null-checked, so a layout without it just skips that
     * listener; the two grids are used without that check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("billentry1");
        entryGrid.addHyperClickListener(this);
        EntryGrid billentry = getView().getControl("billentry");
        billentry.addRowClickListener(this);
        addClickListeners("orderno");

        BasedataEdit invorg = getView().getControl("invorg");
        if (invorg != null) {
            invorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit producedept = getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }
        BasedataEdit smaterial = getView().getControl("smaterial");
        if (smaterial != null) {
            smaterial.addBeforeF7SelectListener(this);
        }
        BasedataEdit ematerial = getView().getControl("ematerial");
        if (ematerial != null) {
            ematerial.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse = getView().getControl("warehouse");
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }
        BasedataEdit mulwarehouse = getView().getControl("mulwarehouse");
        if (mulwarehouse != null) {
            mulwarehouse.addBeforeF7SelectListener(this);
        }
        BasedataEdit mullocation = getView().getControl("mullocation");
        if (mullocation != null) {
            mullocation.addBeforeF7SelectListener(this);
        }
        BasedataEdit location2 = getView().getControl("location2");
        if (location2 != null) {
            location2.addBeforeF7SelectListener(this);
        }
        // Adds the data-bind listener to the order grid. initialize adds the same listener to the
        // inventory grid, and entryGridBindData does nothing for either.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    /**
     * Rows added to the inventory grid "billentry" without a material master are flagged isadd.
     * getRepeatEntryId keeps such rows when a query rebuilds the grid while deleting all others,
     * and setContolData leaves their identity fields editable.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        IDataModel model = getModel();
        if ("billentry".equals(entityName)) {
            RowDataEntity t = e.getRowDataEntities()[0];
            // Only the first row of the event is examined, at the row index the event reports.
            if (isNull(model.getValue("materielmasterid", t.getRowIndex()))) {
                model.setValue("isadd", Boolean.TRUE, t.getRowIndex());
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getView().getControl("billentry");
        entryGrid.addDataBindListener(this);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Defaults a new bill. Both ends of the inbound date range are set to the start of today, and
     * the type-2 filter later widens the end to the end of that day. The inventory org comes from
     * the candidates getInwareOrgFilter derives from the production org: the production org itself
     * when it is in that list, otherwise the first candidate. With no candidates invorg stays
     * empty, and without a production org only the dates are set and refreshed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date dayStartTime = DateUtils.getDayStartTime(new Date());
        getModel().setValue("indatestart", dayStartTime);
        getModel().setValue("indateend", dayStartTime);

        DynamicObject orgDym = (DynamicObject) getModel().getValue("org");
        if (orgDym == null) {
            getView().updateView("indatestart");
            getView().updateView("indateend");
            return;
        }
        Long orgid = (Long) orgDym.getPkValue();
        List<Long> inwareOrgFilter = getInwareOrgFilter(orgid);
        if (!inwareOrgFilter.isEmpty()) {
            if (inwareOrgFilter.contains(orgid)) {
                getModel().setValue("invorg", orgid);
            } else {
                getModel().setValue("invorg", inwareOrgFilter.get(0));
            }
        }
        getView().updateView("indatestart");
        getView().updateView("indateend");
        getView().updateView("invorg");
    }

    /**
     * Reacts to completed operations by key. The two combined keys store a chain marker and start
     * their first step only on success; closedCallBack later reads the marker to run the second
     * step. bfquery rebuilds both grids, and viewresult and viewproorder open linked lists.
     * allselect and unallselect tick or untick every order row while billstatus is "A".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        IDataModel model = this.getModel();
        if (StringUtils.equals("newentryinv", op.getOperateKey())) {

        } else if (StringUtils.equals("deleteentryinv", op.getOperateKey())) {


        }
        // shareandpush runs bfshare now. The opKey marker then makes closedCallBack run generate
        // once the progress form closes.
        if(StringUtils.equals("shareandpush", op.getOperateKey())){
            OperationResult operationResult2 = e.getOperationResult();
            if(operationResult2.isSuccess()){
                getView().getPageCache().put("opKey","shareandpush");
                getView().invokeOperation("bfshare");
            }
        }
        // unshareandpush runs in reverse order: ungenerate now, then unbfshare from closedCallBack
        // once the progress form reports back.
        if(StringUtils.equals("unshareandpush", op.getOperateKey())){
            OperationResult operationResult2 = e.getOperationResult();
            if(operationResult2.isSuccess()){
                getView().getPageCache().put("opKey","unshareandpush");
                getView().invokeOperation("ungenerate");
            }
        }
        // 基础查询
        if (StringUtils.equals("bfquery", op.getOperateKey())) {
            // The query is only processed with a production org set and a successful operation
            // result; otherwise both grids are left as they were.
            Object value = getModel().getValue("org");
            if (value == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入生产组织。", "MftBackDiffShareEdit_0", "scmc-mm-mdc", new Object[0]));
                return;
            }
            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            // Order matters here. getRepeatEntryId must read the edited counts before it deletes
            // the queried inventory rows, and the order grid is cleared before insertBillEntry
            // refills both grids. The keys in the returned map let rebuilt rows keep the user's
            // counted quantities.
            Map<String, BigDecimal> repeatEntryId = getRepeatEntryId(model);
            model.deleteEntryData("billentry1");
            insertBillEntry(repeatEntryId);
            // Marks the query as current. beforeDoOperation lets save and submit pass while this
            // entry is "0", and propertyChanged replaces it with a field key when a filter
            // changes.
            getView().getPageCache().put("operateBaseInfo", "0");
        }
        if (StringUtils.equals("bfshare", op.getOperateKey())) {
        }
        if ("viewresult".equals(op.getOperateKey())) {

            // Clears the data entity cache for im_mdc_backdiffshare_f7, then lists
            // im_mdc_backdiffshare_log records whose diffshareid equals this bill's id. With no
            // log record only a tip is shown, and the list form is opened with the same
            // diffshareid filter.
            MainEntityType type = EntityMetadataCache.getDataEntityType("im_mdc_backdiffshare_f7");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
            cacheManager.removeByDt();
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();

            QFilter filter = new QFilter("diffshareid", QCP.equals, pkValue);
            DynamicObjectCollection bills =
                    QueryServiceHelper.query("im_mdc_backdiffshare_log", "id,billno", new QFilter[] {filter});

            Set<Object> idList = new HashSet<>(bills.size());
            for (int i = 0; i < bills.size(); i++) {
                idList.add(bills.get(i).get("id"));
            }
            if (idList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有分摊详情信息。", "MftBackDiffShareEdit_1",
                        "scmc-mm-mdc", new Object[0]));
            } else {
                List<QFilter> billFilter = new ArrayList<>();
                billFilter.add(filter);
                ListShowParameter showParameter = ManuFactureTraceUtils
                        .createShowParam("im_mdc_backdiffshare_log", billFilter);
                getView().showForm(showParameter);
            }
        }

        if ("viewproorder".equals(op.getOperateKey())) {

            // Linking is allowed only after assignment (isassagin). One im_mdc_diffsharedetail
            // record for this bill is found, and im_mdc_mftproorder bills whose entry srcbillid
            // equals that record's id are loaded. They are split by bill type number into the two
            // id sets the im_mdc_proorderview page receives as paramList, opened in a new main
            // tab.
            Boolean isassagin = (Boolean) model.getValue("isassagin");
            if (!isassagin) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先下推分配再联查。", "MftBackDiffShareEdit_42", "scmc-mm-mdc", new Object[0]));
                return;
            }
            Object pkid = model.getValue("id");
            QFilter qfilter = new QFilter("diffshareid", QCP.equals, NumberUtils.toLong(pkid.toString()));
            DynamicObject detailOne = QueryServiceHelper.queryOne("im_mdc_diffsharedetail", "id", new QFilter[] {qfilter});
            if (detailOne == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("分摊明细未分配。", "MftBackDiffShareEdit_43", "scmc-mm-mdc", new Object[0]));
                return;
            }
            QFilter qfilter2 = new QFilter("billentry.srcbillid", QCP.equals, detailOne.getLong("id"));
            DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billtype",
                    new QFilter[] {qfilter2});
            Set<Long> proOrderSet = new HashSet<>();
            Set<Long> returnOrderSet = new HashSet<>();
            for (DynamicObject proDym : bills) {
                Long proid = (Long) proDym.getLong("id");
                DynamicObject billtype = proDym.getDynamicObject("billtype");
                // indexOf tests whether the bill type number contains the text, not equality. A
                // bill type number containing neither text puts the bill in no set.
                if (billtype.getString("number").indexOf("im_mdc_mftproorder") >= 0) {
                    proOrderSet.add(proid);
                } else if (billtype.getString("number").indexOf("im_mdc_mftreturnorder") >= 0) {
                    returnOrderSet.add(proid);
                }

            }
            // With both sets empty only a tip is shown and the view is not opened.
            if (returnOrderSet.isEmpty() && proOrderSet.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有下游领料单。", "MftBackDiffShareEdit_3", "scmc-mm-mdc", new Object[0]));
                return;
            }
            Map<String, Set<Long>> findTargetBills = new HashMap<>();
            findTargetBills.put("im_mdc_mftproorder", proOrderSet);
            findTargetBills.put("im_mdc_mftreturnorder", returnOrderSet);
            Map<String,Object> para=new HashMap<>();
            para.put("formId","im_mdc_proorderview");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsParameter.setCustomParam("paramList", findTargetBills);
            getView().showForm(fsParameter);
        }

        // Select and unselect apply only while billstatus is "A". difshare1 is written for every
        // order row in the model's init mode, and the grid is redrawn once at the end.
        String billstatus = (String)getModel().getValue("billstatus");
        if("allselect".equals(op.getOperateKey()) && billstatus.equals("A")){
            model.beginInit();
            DynamicObjectCollection entryEntity=model.getEntryEntity("billentry1");
            for(DynamicObject ecol:entryEntity)
            {
                ecol.set("difshare1","1");
            }
            model.endInit();
            getView().updateView("billentry1");

        }
        if("unallselect".equals(op.getOperateKey()) && billstatus.equals("A")){
            model.beginInit();
            DynamicObjectCollection entryEntity=model.getEntryEntity("billentry1");
            for(DynamicObject ecol:entryEntity)
            {
                ecol.set("difshare1","0");
            }
            model.endInit();
            getView().updateView("billentry1");

        }
    }
    /**
     *获取物料单据信息key:数量
     *
     * @param diffStock
     * @param splitkey
     * @param model
     * @param stockMap
     * @return
     */
    private Map<String, BigDecimal> getDiffStockTotal(List<Map<String, Object>> diffStock, String[] splitkey,
                                                     DynamicObject model, Map<Long, List<Map<String, Object>>> stockMap) {
        // Sums the planned (madebasenum) and picked (pickbasenum) quantities of the stockMap
        // component rows for the material in splitkey[1], with both totals starting at zero. A row
        // counts only when its supplierid matches the inventory row's owner: either both are null,
        // or the owner's pk as text equals supplierid. When the user aux setting is on, the aux
        // property match must also pass. Matching rows are appended to diffStock. Example: two
        // matching rows with madebasenum 3 and 5 give a madebasenum total of 8.
        Map<String, BigDecimal> numTotals=new HashMap<>();
        numTotals.put("madebasenum",BigDecimal.ZERO);
        numTotals.put("pickbasenum",BigDecimal.ZERO);
        // splitkey comes from the "seq@@materialMasterId" keys built in beforeDoOperation; any
        // other length returns the zero totals.
        if (splitkey.length == 2) {
            Long materialId = NumberUtils.toLong(splitkey[1]);
            DynamicObject owner = model.getDynamicObject("owner");
            if (stockMap.containsKey(materialId)) {
                List<Map<String, Object>> mStock = stockMap.get(materialId);
                if (stockMap.isEmpty() || mStock.size() <= 0) {
                    return numTotals;
                }
                boolean openAuxSet=BackDiffShareAuxMatchUtil.checkUserAuxSet();
                for (Map<String, Object> stockentry : mStock) {
                    Object supplieridentry = stockentry.get("supplierid");
                    if ((owner == null && supplieridentry == null) ||
                            (owner != null && owner.getPkValue().toString().equals(supplieridentry))) {
                        if(openAuxSet) {
                            //辅助属性包含匹配
                            //辅助属性匹配
                            boolean matchAux = BackDiffShareAuxMatchUtil.
                                    matchAuxStockGreaterOrder(model.getDynamicObject("auxpty"),
                                            (String) stockentry.get("childauxpropertyid"));
                            if (!matchAux) {
                                continue;
                            }
                        }
                        BigDecimal madebasenum = (BigDecimal) stockentry.get("madebasenum");
                        BigDecimal pickbasenum = (BigDecimal) stockentry.get("pickbasenum");
                        numTotals.put("madebasenum",numTotals.get("madebasenum").add(madebasenum));
                        numTotals.put("pickbasenum",numTotals.get("pickbasenum").add(pickbasenum));
                        diffStock.add(stockentry);
                    }
                }

            }
        }
        return numTotals;
    }


    /**
     * Asks the registered IMftBackDiffShareQueryExt plugins for inventory data through
     * queryImReport, passing the type-1 filters and the model, and uses the first DataSet
     * returned. Returns null when no proxy is given or no plugin returns anything; insertBillEntry
     * treats that like an empty result.
     */
    private DataSet querydata(IDataModel model,List<QFilter> invQfilter,PluginProxy<IMftBackDiffShareQueryExt>  newExtPlugin) {
        List<DataSet> callReplaceIfPresent = null;
        if(newExtPlugin!=null) {
            callReplaceIfPresent = newExtPlugin.callReplaceIfPresent(ext -> {
                return ext.queryImReport(invQfilter, model);
            });
            if(callReplaceIfPresent==null || callReplaceIfPresent.isEmpty()) {
                return null;
            }else {
                return callReplaceIfPresent.get(0);
            }

        }else {
            return null;
        }
    }

    /**
     * 库存单据单据信息
     */

    private void insertBillEntry(Map<String, BigDecimal> repeatEntryId) {
        // Fills both grids for a query. Inventory rows come first, from the plugin DataSet, and
        // are written to "billentry" before the date check. Order rows come from a chain of
        // lookups: posted inbound bills in the date range, their source order entry ids, stock
        // component lists for those entries within the material range, then pom_mftorder entries
        // matching org, department, business status and product type "C". flagindex1 and
        // flagindex2 record which half found nothing and choose the tip shown at the end.
        IDataModel model = this.getModel();

        Boolean flagindex1 = Boolean.FALSE;
        Boolean flagindex2 = Boolean.FALSE;

        DynamicObject invorg = (DynamicObject) model.getValue("invorg");
        if (invorg == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5", "scmc-mm-mdc", new Object[0]));
            return;
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("生产组织不能为空。", "MftBackDiffShareEdit_6", "scmc-mm-mdc", new Object[0]));
            return;
        }

        List<QFilter> invQfilter = buildInvAccPartFilter(1);
        PluginProxy<IMftBackDiffShareQueryExt>  newExtPlugin=InvDiffShareQueryDataHelper.genExtPluginProxy();
        DataSet invbills = querydata(getModel(), invQfilter,newExtPlugin);
        // The plugin DataSet is closed on each path where it exists, including the early return
        // when the field check fails.
        if (invbills == null || invbills.isEmpty()) {
            flagindex1 = Boolean.TRUE;
            if (invbills != null) {
                invbills.close();
            }
        } else {
            try {
                // The plugin result must expose all sixteen names from getInvDataField. If one is
                // missing, it is logged and the query stops with a tip before any inventory row is
                // written.
                if(!checkFiledUnExit(invbills.getRowMeta().getFieldNames())) {
                    this.getView().showTipNotification("PluginProxy----error");
                    return;
                }
                getInvBillEntry2(invbills, repeatEntryId);
            } finally {
                invbills.close();
            }
        }

        Date indatestart = (Date) model.getValue("indatestart");
        Date indateend = (Date) model.getValue("indateend");
        if (indatestart == null || indateend == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请填写入库日期。", "MftBackDiffShareEdit_27", "scmc-mm-mdc", new Object[0]));
            return;
        }
        // Type-2 filters restrict inbound bills to status "C", the widened date range and any
        // chosen shifts.
        List<QFilter> mftQfilter = buildInvAccPartFilter(2);
        DynamicObject producedept = (DynamicObject) model.getValue("producedept");


        List<QFilter> mOrderQf = new ArrayList<>(10);
        mOrderQf.add(new QFilter("org", QCP.equals, org.getPkValue()));
        if (producedept != null) {
            mOrderQf.add(new QFilter("treeentryentity.producedept", QCP.equals, producedept.getPkValue()));
        }
        List<List<DynamicObject>> gridList = new ArrayList<>(10);


        DynamicObjectCollection mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill", getMftInBillSelects(),
                mftQfilter.toArray(new QFilter[mftQfilter.size()]));
        if (mftmanuinbills != null && mftmanuinbills.size() > 0) {

            // Inbound lines are grouped by the production order entry they came from, and their
            // base quantities are added. Example: two lines for order entry 7 with baseqty 2 and 3
            // give entryidMap[7] = 5. getmftBillEntry shows this total as inbasenum, and
            // beforeDoOperation later reads it back to scale planned quantities.
            String orderEntryIdName = "billentry.mainbillentryid";

            Set<Object> orderEntryId = new HashSet<>(mftmanuinbills.size());
            Map<Long, BigDecimal> entryidMap = new HashMap<>();
            for (int i = 0; i < mftmanuinbills.size(); i++) {
                Long entryId = mftmanuinbills.get(i).getLong(orderEntryIdName);
                orderEntryId.add(entryId);
                BigDecimal baseq = mftmanuinbills.get(i).getBigDecimal("billentry.baseqty");
                if (entryidMap.containsKey(entryId)) {
                    Long id = mftmanuinbills.get(i).getLong(orderEntryIdName);
                    BigDecimal old = entryidMap.get(entryId);
                    entryidMap.put(entryId, old.add(baseq));
                } else {
                    entryidMap.put(entryId, baseq);
                }
            }
            // Stock component lists are kept only for these order entries, combined with the
            // material range filter on stockentry.materielmasterid from
            // getDynamicObjectFromToFilter.
            QFilter stockqf = new QFilter("orderentryid", QCP.in, orderEntryId);
            stockqf
                    .and(getDynamicObjectFromToFilter(model, "stockentry.materielmasterid", "smaterial", "ematerial"));

            DynamicObjectCollection querystock =
                    QueryServiceHelper.query("pom_mftstock", "id,orderentryid", stockqf.toArray());
            Set<Object> orderEntryIdSet = new HashSet<>(mftmanuinbills.size());
            if (querystock.isEmpty() || querystock.size() <= 0) {
                flagindex2 = Boolean.TRUE;
            } else {
                for (DynamicObject stock : querystock) {
                    Long orderentryid = stock.getLong("orderentryid");
                    orderEntryIdSet.add(orderentryid);
                }
                mOrderQf.add(new QFilter("treeentryentity.id", QCP.in, orderEntryIdSet));

                // An empty business status selection defaults to "A" and "B". Otherwise the first
                // and last characters are dropped before splitting on commas, so a stored value
                // ",A,C," becomes ["A","C"].
                String bizstatus = (String) getModel().getValue("pombizstatus");
                String[] bizstatusArr = null;
                if (StringUtils.isEmpty(bizstatus)) {
                    bizstatusArr = new String[] {"A", "B"};
                } else {
                    bizstatusArr = bizstatus.substring(1, bizstatus.length() - 1).split(",");
                }
                mOrderQf.add(new QFilter("treeentryentity.bizstatus", QCP.in, bizstatusArr));
                mOrderQf.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
                DynamicObjectCollection query = QueryServiceHelper.query("pom_mftorder", getMftOrderSelects(),
                        mOrderQf.toArray(new QFilter[mOrderQf.size()]));

                if (query.isEmpty() || query.size() <= 0) {
                    flagindex2 = Boolean.TRUE;
                } else {
                    getmftBillEntry(gridList, query, entryidMap);
                }
            }
        } else {
            flagindex2 = Boolean.TRUE;
        }
        // Only one tip appears, checked in this order: both halves empty, then no orders, then no
        // inventory. Inventory rows already written remain in the grid when only the order half is
        // empty.
        if (flagindex1 && flagindex2) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有查找到数据。", "MftBackDiffShareEdit_38", "scmc-mm-mdc", new Object[0]));
            return;
        } else if (flagindex2) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("未找到相应生产工单数据。", "MftBackDiffShareEdit_28", "scmc-mm-mdc", new Object[0]));
            return;
        } else if (flagindex1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("未找到相应的即时库存数据。", "MftBackDiffShareEdit_26", "scmc-mm-mdc", new Object[0]));
            return;
        }

    }

    /**
     * 检查接口返回字段正确性
     *
     * @param fieldNames
     * @return
     */
    private Boolean checkFiledUnExit(String[] fieldNames) {
        // Returns FALSE at the first required name the DataSet lacks, after logging it, and TRUE
        // only when every name from getInvDataField is present. Extra fields are allowed, and an
        // empty fieldNames array fails on "material".
        Boolean isExit = Boolean.TRUE;
        List<String> invDataField = getInvDataField();
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fieldNames));
        for (String  fieldName : invDataField) {
            if (!fieldSet.contains(fieldName)) {
                logger.error("PluginProxy接口返回不包含字段：" + fieldName);
                isExit = Boolean.FALSE;
                break;
            }
        }
        return isExit;
    }

    /**
     * Required columns of the plugin inventory DataSet. getInvBillEntry2 reads them by these
     * names, with qty_bal as the book quantity, and fourteen of them form the row key in a fixed
     * order.
     */
    private List<String> getInvDataField() {
        //material,auxpty,warehouse,location,lotnumber,project,invtype,invstatus,ownertype,
        //owner,keepertype,keeper,producedate,expirydate,unit,qty_bal
        List<String> dataFiled=new ArrayList<>(16);
        dataFiled.add("material");
        dataFiled.add("auxpty");
        dataFiled.add("warehouse");
        dataFiled.add("location");
        dataFiled.add("lotnumber");
        dataFiled.add("project");
        dataFiled.add("invtype");
        dataFiled.add("invstatus");
        dataFiled.add("ownertype");
        dataFiled.add("owner");
        dataFiled.add("keepertype");
        dataFiled.add("keeper");
        dataFiled.add("producedate");
        dataFiled.add("expirydate");
        dataFiled.add("unit");
        dataFiled.add("qty_bal");
        return dataFiled;
    }

    /**
     * Builds the filters for one of two queries. Type 1, the inventory query, sets organization
     * equal to invorg, adds optional warehouse and location id lists, and adds the material range
     * filter; without invorg it shows a tip and returns an empty list. Type 2, the inbound bill
     * query, expects both dates to be set, as insertBillEntry checks first. Any other type returns
     * an empty list.
     */
    public List<QFilter> buildInvAccPartFilter(int type) {
        List<QFilter> qFilters = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObject invorg = (DynamicObject) model.getValue("invorg");
        DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) model.getValue("mulwarehouse");
        DynamicObjectCollection mullocation = (DynamicObjectCollection) model.getValue("mullocation");
        DynamicObjectCollection mulshift = (DynamicObjectCollection) model.getValue("mulshift");
        Date indatestart = (Date) model.getValue("indatestart");
        Date indateend = (Date) model.getValue("indateend");
        if (type == 1) {
            if (invorg == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("库存组织不能为空。", "MftBackDiffShareEdit_5", "scmc-mm-mdc", new Object[0]));
                return qFilters;
            }
            qFilters.add(new QFilter("org", QCP.equals, invorg.getPkValue()));
            // Multi-select basedata values are rows whose fbasedataid holds the chosen record;
            // that record's id is collected.
            if (!mulwarehouse.isEmpty()) {
                Set<Object> idSet = new HashSet<>();
                for (DynamicObject warehouse : mulwarehouse) {
                    DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
                    idSet.add(mob.getLong("id"));
                }
                qFilters.add(new QFilter("warehouse.id", QCP.in, idSet));
            }
            if (!mullocation.isEmpty()) {
                Set<Object> locationSet = new HashSet<>();
                for (DynamicObject location : mullocation) {
                    DynamicObject mob = location.getDynamicObject("fbasedataid");
                    locationSet.add(mob.getLong("id"));
                }
                qFilters.add(new QFilter("location.id", QCP.in, locationSet));
            }
            qFilters.add(getDynamicObjectFromToFilter(model, "material", "smaterial", "ematerial"));
        } else if (type == 2) {
            // Both dates default to the start of the same day, so widening the end to that day's
            // end makes the default range cover the whole day.
            qFilters.add(new QFilter("biztime", QCP.large_equals, DateUtils.getDayStartTime(indatestart)));
            qFilters.add(new QFilter("biztime", QCP.less_equals, DateUtils.getDayEndTime(indateend)));
            qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
            if (!mulshift.isEmpty()) {
                Set<Object> shiftidSet = new HashSet<>();
                for (DynamicObject shift : mulshift) {
                    DynamicObject mob = shift.getDynamicObject("fbasedataid");
                    shiftidSet.add(mob.get("id"));
                }
                qFilters.add(new QFilter("billentry.shift.id", QCP.in, shiftidSet));
            }
        }
        return qFilters;
    }

    /**
     * 获取已经改变的数据
     *
     * @param model
     * @return
     */
    private Map<String, BigDecimal> getRepeatEntryId(IDataModel model) {
        // Runs before a query rebuilds the inventory grid. For every row not flagged isadd, it
        // records the edited inventorynum under the row's identity key when ischange is set. It
        // then deletes all such rows in one call, while isadd rows stay. getInvBillEntry2 builds
        // the same key from the new data and, on a match, uses the saved count instead of the book
        // quantity.
        int entryRowCount = model.getEntryRowCount("billentry");
        Map<String, BigDecimal> repeatEntry=new HashMap<>(16);
        SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (entryRowCount > 0) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
            List<Integer> rowI=new ArrayList<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dentry = entryEntity.get(i);
                if (!dentry.getBoolean("isadd")) {
                    if (dentry.getBoolean("ischange")) {
                        StringBuilder sb = new StringBuilder();
                        // Empty references become 0 in the key, so they print as "0". auxpty may
                        // hold a basedata object or a raw value, and both are reduced to a key
                        // part.
                        Object material = dentry.get("materielmasterid") == null ? 0 : dentry.getDynamicObject("materielmasterid").getPkValue();
                        Object auxpty = dentry.get("auxpty") instanceof DynamicObject ? dentry.getDynamicObject("auxpty").getPkValue()
                                : dentry.get("auxpty") == null ? 0 : dentry.get("auxpty");
                        Object lotnumber = dentry.get("lotnumber");
                        Object warehouse = dentry.get("warehouse") == null ? 0 : dentry.getDynamicObject("warehouse").getPkValue();
                        Object location2 = dentry.get("location2") == null ? 0 : dentry.getDynamicObject("location2").getPkValue();
                        Object project = dentry.get("project") == null ? 0 : dentry.getDynamicObject("project").getPkValue();
                        Object invtype = dentry.get("invtype") == null ? 0 : dentry.getDynamicObject("invtype").getPkValue();
                        Object invstatus = dentry.get("invstatus") == null ? 0 : dentry.getDynamicObject("invstatus").getPkValue();
                        Object ownertype = dentry.get("ownertype");
                        Object owner = dentry.get("owner") == null ? 0 : dentry.getDynamicObject("owner").getPkValue();
                        Object keepertype = dentry.get("keepertype");
                        Object keeper = dentry.get("keeper") == null ? 0 : dentry.getDynamicObject("keeper").getPkValue();
                        BigDecimal inventorynum = (BigDecimal) dentry.get("inventorynum");
                        Date producedate = dentry.getDate("producedate");
                        Date expirydate = dentry.getDate("expirydate");
                        // Builds the row identity as material master, aux property, warehouse, location,
                        // lot, project, inventory type, inventory status, owner type, owner,
                        // keeper type and keeper, each followed by "-". Dates are added as
                        // yyyy-MM-dd HH:mm:ss only when present. The order must stay aligned with
                        // the key built in getInvBillEntry2.
                        sb.append(material).append("-");
                        sb.append(auxpty).append("-");
                        sb.append(warehouse).append("-");
                        sb.append(location2).append("-");
                        sb.append(lotnumber).append("-");
                        sb.append(project).append("-");
                        sb.append(invtype).append("-");
                        sb.append(invstatus).append("-");
                        sb.append(ownertype).append("-");
                        sb.append(owner).append("-");
                        sb.append(keepertype).append("-");
                        sb.append(keeper).append("-");
                        if (producedate != null) {
                            sb.append(sdfhms.format(producedate)).append("-");
                        }
                        if (expirydate != null) {
                            sb.append(sdfhms.format(expirydate)).append("-");
                        }
                        repeatEntry.put(sb.toString(), inventorynum);
                    }
                    // Every non-isadd row is queued for deletion, changed or not. The indexes are
                    // removed together after the loop, so positions do not shift while it
                    // iterates.
                    rowI.add(i);
                }
            }
            if (!rowI.isEmpty()) {
                int[] array = rowI.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows("billentry", array);
            }
        }
        return repeatEntry;
    }

    /**
     * Turns a header material range into an id filter on queryFiled. With more than one start
     * material, their master ids are used directly and the end field is ignored. With one start,
     * bd_material records numbered at least its master's number are selected, and at most the end
     * master's number if an end is set; with only an end, just that upper bound applies. Matching
     * ids are loaded from cache. Returns null when neither field is set. Example: start M010 and
     * end M050 select the ids numbered from M010 to M050.
     */
    private QFilter getDynamicObjectFromToFilter(IDataModel model, String queryFiled, String fromKey, String toKey) {
        QFilter bfilter = null;
        String querynumber = "number";
        DynamicObjectCollection froms = (DynamicObjectCollection) model.getValue(fromKey);
        if (froms == null || froms.size() == 0) {

        } else if (froms.size() > 1) {
            Set<Object> idSet = new HashSet<>();
            for (DynamicObject from : froms) {
                DynamicObject mob = (DynamicObject) from.getDynamicObject("fbasedataid").get("masterid");
                Object pkValue = mob.getPkValue();
                idSet.add(pkValue);
            }
            return new QFilter(queryFiled, QCP.in, idSet);
        } else {
            DynamicObject from = froms.get(0);
            DynamicObject mob = (DynamicObject) from.getDynamicObject("fbasedataid").get("masterid");
            bfilter = new QFilter(querynumber, QCP.large_equals, mob.get(querynumber));
        }
        DynamicObject to = (DynamicObject) model.getValue(toKey);
        if (to != null) {
            DynamicObject mob = (DynamicObject) to.get("masterid");
            QFilter toFilter = new QFilter(querynumber, QCP.less_equals, mob.get(querynumber));
            bfilter = bfilter == null ? toFilter : bfilter.and(toFilter);
        }

        if (bfilter == null) {
            return null;
        }
        Map<Object, DynamicObject> materials =
                BusinessDataServiceHelper.loadFromCache("bd_material", "id", bfilter.toArray());
        List<Object> mlist = new ArrayList<>(materials.keySet());
        return new QFilter(queryFiled, QCP.in, mlist);
    }

    /**
     * Matches rows where baseqty, qty or qty2nd is non-zero. The three conditions are joined by
     * OR, so a row is excluded only when all three are zero.
     */
    private QFilter addInvAccNotZeroFilter() {
        QFilter qtyFilter = new QFilter("baseqty", "<>", 0);
        qtyFilter.or(new QFilter("qty", "<>", 0));
        qtyFilter.or(new QFilter("qty2nd", "<>", 0));
        return qtyFilter;
    }
    /**
     * Validates operations before they run and cancels them with a tip when the bill state does
     * not allow them. After validation, the share, unshare, generate and ungenerate keys put the
     * page id into the operation option opProgressCache and open the modal progress form through
     * start. bfquery requires a stock date when querying by stock date, and save and submit are
     * refused while a filter change is pending.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();

        Map<String,BigDecimal> shareMap=new HashMap<>(16);
        IDataModel model = this.getModel();

        // Sharing requires billstatus "C" (case-insensitive) and isshare false.
        if (StringUtils.equals("bfshare", operateKey)) {
            Boolean value = (Boolean)this.getModel().getValue("isshare");
            String billstatus = (String) this.getModel().getValue("billstatus");
            if (!"C".equalsIgnoreCase(billstatus) || value) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已审核未分摊才允许分摊。", "MftBackDiffShareEdit_9", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }

            EntryGrid entryGrid = this.getView().getControl("billentry");
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            StringBuilder sb=new StringBuilder();
            int shareLow=0;
            // Only rows ticked difshare take part. A ticked row with a zero difference is
            // described in sb and counted in shareLow. Every other ticked row goes into shareMap
            // under "seq@@materialMasterId" with its difnum. Example: row 3 with material master
            // 100 and difnum -2 is stored as "3@@100" -> -2.
            for (int i = 0; i < dataEntitys.length; i++) {
                DynamicObject griddata = dataEntitys[i];
                boolean difshare = griddata.getBoolean("difshare");
                if (difshare) {
                    //行号
                    int seq = griddata.getInt("seq");
                    BigDecimal difnumval=griddata.getBigDecimal("difnum");
                    if(BigDecimal.ZERO.compareTo(difnumval)==0){
                        sb.append(String.format(ResManager.loadKDString("库存信息页签第%s分录差异数量为0。", "MftBackDiffShareEdit_60", "scmc-mm-mdc", new Object[0]),seq));
                        shareLow++;
                        continue;
                    }
                    DynamicObject materielmasterid = griddata.getDynamicObject("materielmasterid");
                    BigDecimal difnum=griddata.getBigDecimal("difnum");
                    // 行号@@材料id

                    String key = seq+"@@"+materielmasterid.getPkValue();
                    shareMap.put(key,difnum);
                }
            }
            // The operation is cancelled with the collected messages only when shareLow equals the
            // total number of grid rows, ticked or not. Otherwise zero-difference rows are left
            // out without showing their messages, and the rest continue.
            if(shareLow==dataEntitys.length) {
                this.getView().showTipNotification(sb.toString());
                e.setCancel(Boolean.TRUE);
                return;
            }

            Long pkid = (Long)this.getModel().getDataEntity().getPkValue();
            QFilter qf = new QFilter("id", QCP.equals, pkid);

            // Order rows are read from the stored bill rather than the screen, so ticks in
            // billentry1 that have not been saved are not seen here. Ticked rows supply the order
            // entry ids and the inbound base quantities used to scale planned component
            // quantities.
            DynamicObjectCollection query =
                    QueryServiceHelper.query("im_mdc_backdifshare", "billentry1.orderentryid,billentry1.inbasenum,billentry1.difshare1", new QFilter[] {qf});

            Set<Long> orderentryIdSet = new HashSet<>(query.size());
            Map<Long, BigDecimal> mftOrderBaseNum =new HashMap<>(query.size());
            for (DynamicObject rowdata : query) {
                Boolean mftDiffshare = rowdata.getBoolean("billentry1.difshare1");
                if (mftDiffshare) {
                    Long pkValue = rowdata.getLong("billentry1.orderentryid");
                    BigDecimal inbasenum = rowdata.getBigDecimal("billentry1.inbasenum");
                    orderentryIdSet.add(pkValue);
                    mftOrderBaseNum.put(pkValue, inbasenum);
                }
            }
            if(orderentryIdSet.isEmpty()){
                this.getView().showTipNotification(
                        ResManager.loadKDString("未选中工单信息分录。", "MftBackDiffShareEdit_12", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
            if(shareMap.isEmpty() || shareMap.size()<1){
                this.getView().showTipNotification(
                        ResManager.loadKDString("未选中库存信息分录。", "MftBackDiffShareEdit_13", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObject invorg = (DynamicObject) model.getValue("invorg");
            // Only component rows of the ticked order entries with stockentry.iscannegative false
            // are considered; getStockMap additionally keeps only rows supplied by the inventory
            // org.
            QFilter filter = new QFilter("orderentryid", QCP.in, orderentryIdSet);
            filter.and(new QFilter("stockentry.iscannegative", QCP.equals, Boolean.FALSE));
            //主计量单位精度信息
            Map<String, String> baseUnitData = getMeasureunitData();
            //ss用来存放无可用数量的信息
            List<Integer> ss=new ArrayList<>(shareMap.size());
            Map<Long, List<Map<String, Object>>> stockMap =
                    getStockMap(filter, mftOrderBaseNum,invorg,baseUnitData);
            StringBuilder sb2=new StringBuilder();
            boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
            // For each shared inventory row, the matching component totals are summed. When
            // shareByReceived is on and the difference is negative, the picked total is tested;
            // otherwise the planned total is. A zero total adds the row's seq to ss. The seq is
            // used as a 1-based index into dataEntitys, so it must match the row's position in the
            // grid.
            for(Map.Entry<String, BigDecimal> mape:shareMap.entrySet()){
                String key = mape.getKey();
                BigDecimal difnumval = mape.getValue();
                //数量为0的数据不作校验
                if(BigDecimal.ZERO.compareTo(difnumval)==0) {
                    continue;
                }
                String[] splitkey = key.split("@@");
                List<Map<String,Object>>  diffStock=new ArrayList<>(10);
                int invIndex = NumberUtils.toInt(splitkey[0]);
                Map<String, BigDecimal> numTotals = getDiffStockTotal(diffStock,splitkey,dataEntitys[invIndex-1],stockMap);
                if(shareByReceived && difnumval.compareTo(BigDecimal.ZERO)<0) {
                    if(BigDecimal.ZERO.compareTo(numTotals.get("pickbasenum"))==0){
                        ss.add(invIndex);
                    }
                }else {
                    if(BigDecimal.ZERO.compareTo(numTotals.get("madebasenum"))==0){
                        ss.add(invIndex);
                    }
                }

            }
            // With ismatchexect set, sharing fails only when no shared row has a match; without
            // it, any unmatched row fails it. Failing seqs are sorted and joined with "、", so ss
            // [3, 1] becomes "1、3" in the error.
            Boolean ismatchexect = (Boolean)this.getModel().getValue("ismatchexect");
            if(!ss.isEmpty() && ((ismatchexect && ss.size()==shareMap.size())
                    || !ismatchexect)){

                List<Integer> collect = ss.stream().sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
                StringBuilder sb3=new StringBuilder();
                for(int i=0;i<collect.size();i++) {

                    if(i==collect.size()-1) {
                        sb3.append(collect.get(i));
                    }else{
                        sb3.append(collect.get(i)).append("、");
                    }
                }
                sb2.append(String.format(ResManager.loadKDString("库存信息页签第%s行未找到生产工单组件清单子项物料相匹配，领料差异分摊失败。",
                        "MftBackDiffShareEdit_62", "scmc-mm-mdc", new Object[0]), sb3.toString()));
                this.getView().showErrorNotification(sb2.toString());
                e.setCancel(Boolean.TRUE);
                return ;

            }

            // Passes this page's id to the operation under opProgressCache, then opens the
            // progress form whose close is handled in closedCallBack.
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            start(operateKey);
        } else if (StringUtils.equals("unbfshare", operateKey)) {
            // Unsharing requires isshare true and isassagin false. generate below has the same
            // precondition, and ungenerate requires only isassagin true.
            Boolean value = (Boolean)this.getModel().getValue("isassagin");
            Boolean isshare = (Boolean) this.getModel().getValue("isshare");
            if (!isshare || value) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已分摊未分配才允许取消分摊。", "MftBackDiffShareEdit_39", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            start(operateKey);
        }
        if ("generate".equals(op.getOperateKey())) {
            Boolean value = (Boolean)this.getModel().getValue("isassagin");
            Boolean isshare = (Boolean) this.getModel().getValue("isshare");
            if (!isshare || value) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已分摊未分配的才允许分配。", "MftBackDiffShareEdit_45", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            start(operateKey);
        }
        if ("ungenerate".equals(op.getOperateKey())) {
            Boolean value = (Boolean)this.getModel().getValue("isassagin");
            if (!value) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已分配的才允许取消分配。", "MftBackDiffShareEdit_46", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
            op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
            start(operateKey);

        }
        // When querying by stock date (isinvtime), the stock date must be filled before the query
        // runs.
        if ("bfquery".equals(op.getOperateKey())) {
            Boolean isinvtime= (Boolean) model.getValue("isinvtime");
            Date  invtime = (Date) model.getValue("invtime");
            if(isinvtime && invtime==null){
                this.getView().showTipNotification(
                        ResManager.loadKDString("“按库存日期查询库存”=是时，库存日期字段为必录。", "MftBackDiffShareEdit_97", "scmc-mm-mdc", new Object[0]));
                e.setCancel(Boolean.TRUE);
                return;
            }
        }
        // operateBaseInfo holds "0" after a query, or the key of the last changed filter field. If
        // it names a property of this entity, save or submit is cancelled with that field's
        // display name. A missing entry, or a key that is not a property, lets the operation pass.
        if("save".equals(op.getOperateKey()) || "submit".equals(op.getOperateKey())){
            String operateBaseInfo = this.getView().getPageCache().get("operateBaseInfo");

            if(!"0".equals(operateBaseInfo) && operateBaseInfo!=null){
                IDataEntityProperty operatebaseInfoProp =this.getModel().getDataEntityType().getProperties().get(operateBaseInfo);
                if(null !=operatebaseInfoProp){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("基本信息中“%s”值已经被修改，请先查询再操作。", "MftBackDiffShareEdit_64", "scmc-mm-mdc", new Object[0]), operatebaseInfoProp.getDisplayName().getLocaleValue()));
                    e.setCancel(Boolean.TRUE);
                }
                return;


            }

        }

    }

    /**
     * Handles the answer to the inventory-org switch confirmation raised in propertyChanged, whose
     * callback id is "invorg". Yes resets the material, warehouse, location and shift filters,
     * sets the date range back to today and empties both grids. No restores the old org id saved
     * under "oldData_invorg", setting it in init mode, and refreshes the field.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {

            getModel().setValue("smaterial", null);
            getModel().setValue("ematerial", null);
            getModel().setValue("mulwarehouse", null);
            getModel().setValue("mullocation", null);
            getModel().setValue("mulshift", null);

            Date dayStartTime = DateUtils.getDayStartTime(new Date());
            getModel().setValue("indatestart", dayStartTime);
            getModel().setValue("indateend", dayStartTime);
            getModel().deleteEntryData("billentry1");
            getModel().deleteEntryData("billentry");
        } else {
            getModel().beginInit();
            String oldPk = getView().getPageCache().get("oldData_" + callBackId);
            getModel().setValue(callBackId, oldPk == null ? null : Long.valueOf(oldPk));
            getView().updateView(callBackId);
            getModel().endInit();
        }
    }

    /**
     * When a bill loads with more than one start material, the end material field is disabled,
     * matching the rule propertyChanged applies on change. getDynamicObjectFromToFilter ignores
     * the end in that case.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object smaterialinv = getModel().getValue("smaterial");
        if (smaterialinv != null) {
            DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection) smaterialinv;
            if (materialNumberFrom.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"ematerial"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"ematerial"});
            }
        }
    }

    /**
     * Sets per-row editability in the inventory grid. Queried rows have their identity columns
     * locked through setControlState. User-added rows stay open, with exceptions: auxpty,
     * lotnumber and the two dates are disabled when the material does not use aux properties, lots
     * or shelf life; auxpty and lotnumber are disabled when no material is chosen. location2 is
     * disabled when the warehouse has no locations or none is chosen.
     */
    private void setContolData() {
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        if (entryRowCount > 0) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dentry = entryEntity.get(i);
                if (!dentry.getBoolean("isadd")) {
                    setControlState(Boolean.FALSE, i);
                } else {
                    // 物料
                    DynamicObject materialInv = dentry.getDynamicObject("material");

                    if (materialInv != null) {
                        // Aux-property use is read from the material master (masterid), while the
                        // lot and shelf-life flags come from the inventory-info record itself.
                        DynamicObject material = materialInv.getDynamicObject("masterid");
                        Boolean isuseauxpty = material.getBoolean("isuseauxpty");
                        if (!isuseauxpty) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[] {"auxpty"});
                        }
                        Boolean enablelot = materialInv.getBoolean("enablelot");
                        if (!enablelot) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[] {"lotnumber"});
                        }
                        Boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
                        if (!enableshelflifemgr) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[] {"producedate"});
                            this.getView().setEnable(Boolean.FALSE, i, new String[] {"expirydate"});
                        }
                    } else {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {"auxpty"});
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {"lotnumber"});
                    }
                    // 仓库
                    DynamicObject warehouse = dentry.getDynamicObject("warehouse");
                    if (warehouse != null) {
                        Boolean isopenlocation = (Boolean) warehouse.getBoolean("isopenlocation");
                        if (!isopenlocation) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[] {"location2"});
                        }
                    } else {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {"location2"});
                    }

                }

            }
        }
    }

    /**
     * Keeps quantity columns consistent and tracks filter edits. The data-changed flag is cleared
     * on every change. While isIgnoreChangeListener is "true" the rest is skipped, so values this
     * handler writes do not start another round of handling. A change to any key in fieldKeySet
     * records that key as operateBaseInfo, which blocks save and submit until the next query.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getView().getModel().setDataChanged(false);
        String key = e.getProperty().getName();
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        Object oldValue = cd.getOldValue();

        IDataModel model = getModel();
        // The guard comes after the change set is read and before filter tracking, so nothing,
        // including operateBaseInfo, is updated while it is on.
        if("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        DynamicObject invorg=(DynamicObject) model.getValue("invorg");
        if (fieldKeySet.contains(key)) {
            getView().getPageCache().put("operateBaseInfo", key);
        }
        // Saves the old org id as text under "oldData_invorg" so confirmCallBack can restore it on
        // No, then asks whether to clear the bill.
        if ("invorg".equals(key) ) {
            String emsg=ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？",
                    "MftBackDiffShareEdit_40",
                    "scmc-mm-mdc", new Object[0]);
            getView().getPageCache().put("oldData_" + key,
                    oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
            ConfirmCallBackListener listener = new ConfirmCallBackListener("invorg", this);
            this.getView().showConfirm(emsg, MessageBoxOptions.YesNo, ConfirmTypes.Default,listener);

        }
        // A single start material is copied into ematerial as its selected record. With zero or
        // several starts, ematerial is cleared, and it is disabled when several are chosen.
        if("smaterial".equals(key)) {
            DynamicObjectCollection materialNumberFrom = (DynamicObjectCollection)  model.getValue("smaterial");
            model.setValue("ematerial", materialNumberFrom.size()==1 ? materialNumberFrom.get(0).get("fbasedataid") :null);

            if (materialNumberFrom.size() > 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"ematerial"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"ematerial"});
            }
        }
        // Locations depend on the chosen warehouses, so changing warehouses clears the location
        // selection.
        if("mulwarehouse".equals(key)) {
            getModel().setValue("mullocation", null);
        }
        // 库存数量发生变化
        if ("inventorynum".equals(key) ) {
            // A counted quantity below zero is rolled back to the old value unless isnegative is
            // set. Otherwise difnum and waitsharenum become invaccnum minus the count, and the row
            // is marked changed so a later query keeps the count. difshare is ticked exactly when
            // the difference is non-zero. Example: book 10 and count 7 give difnum 3 with difshare
            // true; count 10 gives 0 with difshare false. The ignore flag is turned off on both
            // paths.
            getPageCache().put("isIgnoreChangeListener", "true");
            Boolean isnegative=(Boolean)this.getModel().getValue("isnegative");
            BigDecimal newValue =  (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal oldNum=(BigDecimal) e.getChangeSet()[0].getOldValue();
            if (newValue.compareTo(BigDecimal.ZERO) < 0 && !isnegative) {
                getModel().setValue("inventorynum", oldNum, rowIndex);
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            BigDecimal invaccnum =  (BigDecimal)  getModel().getValue("invaccnum",rowIndex);
            BigDecimal difnum = invaccnum.subtract(newValue);
            getModel().setValue("difnum", difnum,rowIndex);
            getModel().setValue("waitsharenum", difnum,rowIndex);
            getModel().setValue("ischange", Boolean.TRUE,rowIndex);
            if(difnum.compareTo(BigDecimal.ZERO)==0) {
                getModel().setValue("difshare", Boolean.FALSE,rowIndex);
            }else {
                getModel().setValue("difshare", Boolean.TRUE,rowIndex);
            }
            getPageCache().put("isIgnoreChangeListener", "false");
        }
        // 差异数量发生变化
        if ("difnum".equals(key)) {
            // The reverse of the count edit: the count becomes invaccnum minus the new difference,
            // and a negative count is rejected unless isnegative is set. Example: book 10 and
            // difnum 4 give inventorynum 6, while difnum 12 would give -2 and is reverted.
            // waitsharenum follows the new difference.
            getPageCache().put("isIgnoreChangeListener", "true");
            BigDecimal newValue =  (BigDecimal) e.getChangeSet()[0].getNewValue();
            BigDecimal oldNum=(BigDecimal) e.getChangeSet()[0].getOldValue();
            BigDecimal invaccnum =  (BigDecimal)  getModel().getValue("invaccnum",rowIndex);
            BigDecimal inventorynum = invaccnum.subtract(newValue);
            Boolean isnegative=(Boolean)this.getModel().getValue("isnegative");
            if (inventorynum.compareTo(BigDecimal.ZERO) < 0&&!isnegative) {
                getModel().setValue("difnum", oldNum, rowIndex);
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            getModel().setValue("inventorynum", inventorynum, rowIndex);
            getModel().setValue("waitsharenum", newValue,rowIndex);
            getModel().setValue("ischange", Boolean.TRUE,rowIndex);
            if(newValue.compareTo(BigDecimal.ZERO)==0) {
                getModel().setValue("difshare", Boolean.FALSE,rowIndex);
            }else {
                getModel().setValue("difshare", Boolean.TRUE,rowIndex);
            }
            getPageCache().put("isIgnoreChangeListener", "false");
        }

    }

    /**
     * 获取生产入库查询的字段
     *
     * @return
     */
    private String getMftInBillSelects() {
        // Fields of the posted inbound bill query. billentry.mainbillentryid links each line to
        // its production order entry, and billentry.baseqty is summed per entry in
        // insertBillEntry.
        return "id,billno,"
                + "billentry.id,billentry.mainbillnumber,billentry.mainbillid,billentry.mainbillentity,billentry.mainbillentryseq,"
                + "billentry.mainbillentryid,billentry.baseqty,billentry.materialmasterid,billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit";
    }

    /**
     * 获取即时库存的字段
     *
     * @return
     */
    private String getInvrealbalanceSelects() {
        // Inventory balance field list using lotnum and qty, the names getInvBillEntry reads; the
        // plugin DataSet uses lotnumber and qty_bal instead.
        return "id,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus,invtype,"
                + "material,auxpty,lotnum,project,producedate,expirydate,baseunit,unit,baseqty,qty";
    }

    /**
     * 功能描述:处理单据信息
     *
     * @param invbills
     * @param repeatEntryId
     */
    private void getInvBillEntry(DynamicObjectCollection invbills, Map<String, BigDecimal> repeatEntryId) {
        // Collection-based counterpart of getInvBillEntry2. It builds rows the same way, except
        // that the lot comes from "lotnum" and the book quantity from "qty". Rows are keyed,
        // merged with saved counts and written to "billentry" in one batch.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 日期格式yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Set<Long> materialIdSet = new HashSet<>();
        Map<Long, Long> materialUnitMap = new HashMap<>();
        for (DynamicObject invgrid : invbills) {
            Long material = (Long) invgrid.get("material");
            if (material == null || "0".equals(material.toString())) {
                continue;
            }
            materialIdSet.add(material);
            materialUnitMap.put(material, invgrid.getLong("unit"));

        }

        IDataModel datamodel = this.getModel();
        DynamicObject invorg = (DynamicObject) datamodel.getValue("invorg");

        List<QFilter> filters = new ArrayList<>();
        Map<Long, String> masterIdMap = new HashMap<>();

        // 获取物料库存信息
        filters.add(new QFilter("masterid", QCP.in, materialIdSet));
        QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                (Long) invorg.getPkValue());
        filters.add(materialInfoQfilter);
        filters.add(new QFilter("enable", QCP.equals, "1"));
        filters.add(new QFilter("status", QCP.equals, "C"));

        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid.id,inventoryunit",
                filters.toArray(new QFilter[filters.size()]));

        for (DynamicObject bdinv : query) {
            Long mid = (Long) bdinv.get("masterid.id");
            Long unitId = materialUnitMap.get(mid) == null ? 0 : materialUnitMap.get(mid);
            masterIdMap.put(mid, bdinv.get("id") + "@@" + unitId);
        }

        model.beginInit();

        TableValueSetter vs = new TableValueSetter();
        vs.addField("material");
        vs.addField("materielmasterid");
        vs.addField("mversion");
        vs.addField("auxpty");
        vs.addField("lotnumber");
        vs.addField("project");
        vs.addField("warehouse");
        vs.addField("location2");
        vs.addField("invtype");
        vs.addField("invstatus");
        vs.addField("ownertype");
        vs.addField("owner");
        vs.addField("producedate");
        vs.addField("expirydate");
        vs.addField("keepertype");
        vs.addField("keeper");
        vs.addField("unit");
        vs.addField("invaccnum");
        vs.addField("inventorynum");
        vs.addField("difnum");
        vs.addField("waitsharenum");
        vs.addField("assignnum");
        vs.addField("sharestatus");
        vs.addField("assignstauts");
        vs.addField("difshare");
        vs.addField("isadd");
        vs.addField("ischange");

        for (DynamicObject grid : invbills) {
            Long material = (Long) grid.get("material");
            if (material == null || "0".equals(material.toString())) {
                continue;
            }
            if (!masterIdMap.containsKey(material)) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(grid.get("material"));
            sb.append("-");
            sb.append(grid.get("auxpty"));
            sb.append("-");
            sb.append(grid.get("warehouse"));
            sb.append("-");
            sb.append(grid.get("location"));
            sb.append("-");
            sb.append(grid.get("lotnum"));
            sb.append("-");
            sb.append(grid.get("project"));
            sb.append("-");
            sb.append(grid.get("invtype"));
            sb.append("-");
            sb.append(grid.get("invstatus"));
            sb.append("-");
            sb.append(grid.get("ownertype"));
            sb.append("-");
            sb.append(grid.get("owner"));
            sb.append("-");
            sb.append(grid.get("keepertype"));
            sb.append("-");
            sb.append(grid.get("keeper"));
            sb.append("-");
            if (grid.getDate("producedate") != null) {
                sb.append(sdfhms.format(grid.getDate("producedate"))).append("-");
            }
            if (grid.getDate("expirydate") != null) {
                sb.append(sdfhms.format(grid.getDate("expirydate"))).append("-");
            }
            BigDecimal qty = (BigDecimal)grid.get("qty");
            BigDecimal inventorynum=qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
            //是否改变库存
            Boolean ischange=Boolean.FALSE;
            if (repeatEntryId.containsKey(sb.toString())) {
                inventorynum = repeatEntryId.get(sb.toString());
                ischange=Boolean.TRUE;
            }
            Boolean difshareFlag=Boolean.FALSE;
            BigDecimal difnum=qty.subtract(inventorynum);
            if(difnum.compareTo(BigDecimal.ZERO)!=0) {
                difshareFlag=Boolean.TRUE;
            }
            String mkey = masterIdMap.get(material);
            String[] split = mkey.split("@@");
            vs.addRow(new Object[] {split[0], material, null, grid.get("auxpty"), grid.get("lotnum"), grid.get("project"),
                    grid.get("warehouse"), grid.get("location"), grid.get("invtype"), grid.get("invstatus"),
                    grid.get("ownertype"), grid.get("owner"), grid.get("producedate"), grid.get("expirydate"),
                    grid.get("keepertype"), grid.get("keeper"), grid.get("unit"), grid.get("qty"),inventorynum,difnum,difnum,0,"A",
                    "A",difshareFlag,Boolean.FALSE,ischange});

        }
        model.batchCreateNewEntryRow("billentry", vs);
        model.endInit();
        getView().updateView("billentry");
    }

    /**
     * 功能描述:处理单据信息
     *
     * @param invbills
     * @param repeatEntryId
     */
    private void getInvBillEntry2(DataSet invbills, Map<String, BigDecimal> repeatEntryId) {
        // Writes one inventory grid row per DataSet row that has a non-zero material with enabled,
        // audited inventory info for invorg. A first pass over a copy gathers material ids and
        // units. masterIdMap then maps each material to "infoId@@unitId"; the info id goes into
        // the material column and the raw material id into materielmasterid. Rows without
        // inventory info are skipped. Each row's identity key is built in the same order as in
        // getRepeatEntryId and looks up any saved count.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 日期格式yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdfhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Set<Long> materialIdSet = new HashSet<>();
        Map<Long, Long> materialUnitMap = new HashMap<>();
        // The first loop reads the copy, which try-with-resources closes, leaving invbills itself
        // for the second loop.
        try (DataSet invbillsCopy = invbills.copy()) {
            for (Row row : invbillsCopy) {
                Long material = row.getLong("material");
                if (material == null || "0".equals(material.toString())) {
                    continue;
                }
                materialIdSet.add(material);
                materialUnitMap.put(material, row.getLong("unit"));

            }
        }

        IDataModel datamodel = this.getModel();
        DynamicObject invorg = (DynamicObject) datamodel.getValue("invorg");

        List<QFilter> filters = new ArrayList<>();
        Map<Long, String> masterIdMap = new HashMap<>();

        // 获取物料库存信息
        filters.add(new QFilter("masterid", QCP.in, materialIdSet));
        // Inventory info is limited by the base-data filter for invorg, enabled status "1" and
        // status "C".
        QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                (Long) invorg.getPkValue());
        filters.add(materialInfoQfilter);
        filters.add(new QFilter("enable", QCP.equals, "1"));
        filters.add(new QFilter("status", QCP.equals, "C"));

        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid.id,inventoryunit",
                filters.toArray(new QFilter[filters.size()]));

        for (DynamicObject bdinv : query) {
            Long mid = (Long) bdinv.get("masterid.id");
            // A material missing from the balance units gets unit 0 in the map value; only the
            // info-id part before "@@" is written to the grid.
            Long unitId = materialUnitMap.get(mid) == null ? 0 : materialUnitMap.get(mid);
            masterIdMap.put(mid, bdinv.get("id") + "@@" + unitId);
        }

        model.beginInit();

        // The field order here fixes the column order of every addRow array below, so adding or
        // moving a field means editing both.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("material");
        vs.addField("materielmasterid");
        vs.addField("mversion");
        vs.addField("auxpty");
        vs.addField("lotnumber");
        vs.addField("project");
        vs.addField("warehouse");
        vs.addField("location2");
        vs.addField("invtype");
        vs.addField("invstatus");
        vs.addField("ownertype");
        vs.addField("owner");
        vs.addField("producedate");
        vs.addField("expirydate");
        vs.addField("keepertype");
        vs.addField("keeper");
        vs.addField("unit");
        vs.addField("invaccnum");
        vs.addField("inventorynum");
        vs.addField("difnum");
        vs.addField("waitsharenum");
        vs.addField("assignnum");
        vs.addField("sharestatus");
        vs.addField("assignstauts");
        vs.addField("difshare");
        vs.addField("isadd");
        vs.addField("ischange");

        for (Row grid : invbills) {
            Long material = grid.getLong("material");
            if (material == null || "0".equals(material.toString())) {
                continue;
            }
            if (!masterIdMap.containsKey(material)) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(grid.get("material"));
            sb.append("-");
            sb.append(grid.get("auxpty"));
            sb.append("-");
            sb.append(grid.get("warehouse"));
            sb.append("-");
            sb.append(grid.get("location"));
            sb.append("-");
            sb.append(grid.get("lotnumber"));
            sb.append("-");
            sb.append(grid.get("project"));
            sb.append("-");
            sb.append(grid.get("invtype"));
            sb.append("-");
            sb.append(grid.get("invstatus"));
            sb.append("-");
            sb.append(grid.get("ownertype"));
            sb.append("-");
            sb.append(grid.get("owner"));
            sb.append("-");
            sb.append(grid.get("keepertype"));
            sb.append("-");
            sb.append(grid.get("keeper"));
            sb.append("-");
            if (grid.getDate("producedate") != null) {
                sb.append(sdfhms.format(grid.getDate("producedate"))).append("-");
            }
            if (grid.getDate("expirydate") != null) {
                sb.append(sdfhms.format(grid.getDate("expirydate"))).append("-");
            }
            // The count starts as the book quantity floored at zero, or as the saved count when
            // the key matches. difnum is book minus count, so it is non-zero only for negative
            // stock or an edited count. Example: qty_bal -3 gives count 0 and difnum -3; qty_bal
            // 10 with a saved count 8 gives difnum 2 and ischange true.
            BigDecimal qty = grid.getBigDecimal("qty_bal");
            BigDecimal inventorynum=qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
            //是否改变库存
            Boolean ischange=Boolean.FALSE;
            if (repeatEntryId.containsKey(sb.toString())) {
                inventorynum = repeatEntryId.get(sb.toString());
                ischange=Boolean.TRUE;
            }
            Boolean difshareFlag=Boolean.FALSE;
            BigDecimal difnum=qty.subtract(inventorynum);
            if(difnum.compareTo(BigDecimal.ZERO)!=0) {
                difshareFlag=Boolean.TRUE;
            }
            String mkey = masterIdMap.get(material);
            String[] split = mkey.split("@@");
            // New rows start with mversion null, assignnum 0, sharestatus and assignstauts "A",
            // isadd false, and difnum copied into waitsharenum.
            vs.addRow(new Object[] {split[0], material, null, grid.get("auxpty"), grid.get("lotnumber"), grid.get("project"),
                    grid.get("warehouse"), grid.get("location"), grid.get("invtype"), grid.get("invstatus"),
                    grid.get("ownertype"), grid.get("owner"), grid.get("producedate"), grid.get("expirydate"),
                    grid.get("keepertype"), grid.get("keeper"), grid.get("unit"), grid.get("qty_bal"),inventorynum,difnum,difnum,0,"A",
                    "A",difshareFlag,Boolean.FALSE,ischange});

        }
        // All rows are created in one batch in init mode, and the grid is redrawn once afterward.
        model.batchCreateNewEntryRow("billentry", vs);
        model.endInit();
        getView().updateView("billentry");
    }

    /**
     * Writes one order grid row for each order entry that has a positive inbound quantity and
     * passes the close-date check. Each row is ticked for sharing (difshare1 true) and takes
     * inbasenum from entryidMap. Close dates are fetched in one call for every receiving org
     * (inwardept) through the fi/cal CalCloseService, then checked per order by
     * BackDiffShareUtil.checkCloseOrderBookDate. Rejected entries are logged with their bill
     * number and skipped.
     */
    private void getmftBillEntry(List<List<DynamicObject>> gridList, DynamicObjectCollection query,
                                 Map<Long, BigDecimal> entryidMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orderno");
        vs.addField("transactiontype");
        vs.addField("orderentryid");
        vs.addField("bdproject");
        vs.addField("tracknumber");
        vs.addField("configuredcode");
        vs.addField("ordermaterial");
        vs.addField("orderunit");
        vs.addField("ordernum");
        vs.addField("orderbaseunit");
        vs.addField("basenum");
        vs.addField("inbasenum");
        vs.addField("difshare1");
        //处理生产工单收货也关账期的数据
        Set<Long> invOrgs =new HashSet<>(16);
        for (DynamicObject  colorder : query) {
            Object inwardept = colorder.get("treeentryentity.inwardept");
            if(inwardept!=null){
                invOrgs.add( (Long) inwardept);
            }
        }
        Map<Long, Date> acctOrgCloseDateMap = (Map<Long, Date>) DispatchServiceHelper.
                invokeBizService("fi", "cal", "CalCloseService", "getAcctOrgCloseDate", new Object[]{invOrgs});

        for (DynamicObject morder : query) {

            Long orderEntryid = morder.getLong("treeentryentity.id");
            // An entry with no inbound total, or a total of zero or less, gets no row.
            BigDecimal inqty = entryidMap.get(orderEntryid) == null ? BigDecimal.ZERO : entryidMap.get(orderEntryid);
            if (BigDecimal.ZERO.compareTo(inqty) >= 0) {
                continue;
            }
            Boolean checkCloseOrderBookDate = BackDiffShareUtil.checkCloseOrderBookDate(morder,acctOrgCloseDateMap);
            if (!checkCloseOrderBookDate) {
                logger.info("checkCloseOrderBookDate--跨期--" + morder.get("billno"));
                continue;
            }
            vs.addRow(new Object[] {morder.get("billno"), morder.get("transactiontype"), morder.get("treeentryentity.id"),
                    morder.get("treeentryentity.bdproject"), morder.get("treeentryentity.tracknumber"),
                    morder.get("treeentryentity.configuredcode"), morder.get("treeentryentity.material"),
                    morder.get("treeentryentity.unit"), morder.get("treeentryentity.qty"),
                    morder.get("treeentryentity.baseunit"), morder.get("treeentryentity.baseqty"), inqty, Boolean.TRUE});

        }
        model.batchCreateNewEntryRow("billentry1", vs);
        this.getView().updateView("billentry1");
        model.endInit();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();

        if ("mulwarehouse".equals(source)) {
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("invorg");
            if (org1 == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Warehouses are limited to the ids WarehouseHelper returns for the inventory org.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) org1.getPkValue());
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, warehouseids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if ("mullocation".equals(source)) {
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("invorg");
            if (org1 == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // With warehouses chosen, the list is limited to locations of those warehouses that
            // have locations enabled, via getWareHouseId. If none qualify, an id filter on 0L is
            // added rather than no filter. With no warehouse chosen, the location list is not
            // narrowed.
            DynamicObjectCollection mulwarehouse = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
            Set<Long> idSet = new HashSet<>();
            if (mulwarehouse != null && mulwarehouse.size() != 0) {
                for (DynamicObject warehouse : mulwarehouse) {
                    DynamicObject mob = warehouse.getDynamicObject("fbasedataid");
                    idSet.add(mob.getLong("id"));
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                Set<Long> wareHouseId = getWareHouseId(idSet, "bd_warehouse");
                if (wareHouseId.isEmpty()) {
                    QFilter qfilter = new QFilter("id", QCP.in, 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    QFilter qfilter = new QFilter("id", QCP.in, wareHouseId);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
            }
        }
        if ("producedept".equals(source)) {
            // Without a production org, orgId stays 0L and is passed on as is. Departments come
            // from audited, enabled workshop setups visible to the org. If there are none, the
            // list falls back to the ids OrgUnitServiceHelper.getAllToOrg returns for the org with
            // the codes given. Selection is single and includes subordinate orgs.
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
            Long orgId=0l;
            if (org1 != null) {
                orgId = (Long) org1.getPkValue();
            }

            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", QCP.equals, "C"));
            qFilter.and(new QFilter("enable", QCP.equals, "1"));

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[] {qFilter});

            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    idSet.add(NumberUtils.toLong(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, toOrg));
                }
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        } else if ("material".equals(source)) {
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_19", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if ("warehouse".equals(source)) {
            // A grid row must have a material before its warehouse can be chosen. Null ids are
            // dropped from the org's warehouse list, and if none remain the list is filtered on id
            // 0L.
            int row = evt.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            if (material == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入物料。", "MftBackDiffShareEdit_30", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject org1 = (DynamicObject) this.getModel().getValue("invorg");
            if (org1 == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long) org1.getPkValue());
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.in, ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.equals, 0L);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        } else if ("invorg".equals(source)) {
            // Uses the same candidate list afterCreateNewData uses for the default. An empty list
            // leaves this selection unfiltered apart from the sub-org flag.
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
            if (org1 == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入生产组织。", "MftBackDiffShareEdit_41", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            List<Long> inwareOrgFilter = getInwareOrgFilter((Long) org1.getPkValue());
            if(!inwareOrgFilter.isEmpty()){
                listShowParameter.getListFilterParameter().getQFilters().add( new QFilter("id", QCP.in, inwareOrgFilter));
            }
        }else if ("smaterial".equals(source)) {
            // Both range fields show only inventory info records visible to invorg with status
            // "C".
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                    (Long) invorg.getPkValue());
            materialInfoQfilter.and(new QFilter("status", QCP.equals, "C"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(materialInfoQfilter);
        }else if ("ematerial".equals(source)) {
            DynamicObject invorg = (DynamicObject) this.getModel().getValue("invorg");
            if (invorg == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入库存组织。", "MftBackDiffShareEdit_29", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                    (Long) invorg.getPkValue());
            materialInfoQfilter.and(new QFilter("status", QCP.equals, "C"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(materialInfoQfilter);
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Clicking an order number in the order grid loads pom_mftorder by that number and opens
        // the first match; nothing happens when there is no match.
        String key = event.getFieldName();
        if ("orderno".equals(key)) {
            String entity = "pom_mftorder";
            String billno = (String) this.getModel().getValue(key, event.getRowIndex());
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[] {new QFilter("billno", QCP.equals, billno)});
            if (bills == null || bills.length <= 0) {
                return;
            }
            BillShowParameter showParameter =
                    ManuFactureTraceUtils.createBillShowParam(entity, bills[0].getPkValue());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the modal progress form im_mdc_backdiffsharepro with the operation key as a custom
     * parameter. The callback id "progressbarap" routes the form's close back to closedCallBack.
     */
    private void start(String operateKey) {
        Map<String,Object> para=new HashMap<>();
        para.put("formId","im_mdc_backdiffsharepro");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operateKey", operateKey);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            String total = this.getView().getPageCache().get("backflushnum");
            int number = NumberUtils.toInt(total);
            String success = this.getView().getPageCache().get("backflushlog");
            String operateKey = this.getView().getPageCache().get("operateKey");
            if (operateKey == null) {
                return;
            }
            String strMsg=null;
            switch (operateKey) {
                case "bfshare":
                    strMsg=String.format(ResManager.loadKDString("分摊成功%s条。", "MftBackDiffShareEdit_65", "scmc-mm-mdc", new Object[0]),number);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "unbfshare":
                    strMsg=String.format(ResManager.loadKDString("取消分摊成功%s条。", "MftBackDiffShareEdit_66", "scmc-mm-mdc", new Object[0]),number);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "generate":
                    int suc1 = success == null ? 0 : NumberUtils.toInt(success);
                    strMsg=String.format(ResManager.loadKDString("分摊明细分配“生产退料单/生产领料单”成功%1$s条，失败%2$s条,具体请查看分摊明细。", "MftBackDiffShareEdit_69", "scmc-mm-mdc", new Object[0]),suc1,number-suc1);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                case "ungenerate":
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ungenerate");
                    String  sucess2 =  (String) cache.get("backflushlog");
                    int suc2 = sucess2 == null ? 0 : NumberUtils.toInt(sucess2);
                    strMsg=String.format(ResManager.loadKDString("删除“生产退料单/生产领料单”成功%1$s张，失败%2$s张，具体请查看分摊明细。", "MftBackDiffShareEdit_70", "scmc-mm-mdc", new Object[0]),suc2,number-suc2);
                    this.getView().showSuccessNotification(strMsg);
                    break;
                default:
                    break;
            }
            // After the refresh, a pending chain marker set in afterDoOperation runs the second
            // step. The marker is cleared first, so that step's own close does not repeat the
            // chain.
            this.getView().invokeOperation("refresh");
            String  opKey=this.getView().getPageCache().get("opKey");
            if(opKey!=null &&opKey.length()>0){
                if("shareandpush".equals(opKey)){
                    this.getView().getPageCache().put("opKey",null);
                    this.getView().invokeOperation("generate");
                    this.getView().invokeOperation("refresh");
                }else if("unshareandpush".equals(opKey)){
                    this.getView().getPageCache().put("opKey",null);
                    this.getView().invokeOperation("unbfshare");
                    this.getView().invokeOperation("refresh");
                }
            }


        }
    }

    /**
     * Enables or disables the identity and book-quantity columns of one inventory row; the count
     * and difference columns are not in the list.
     */
    private void setControlState(boolean flag, int index) {
        this.getView().setEnable(flag, index,
                new String[] {"material", "mversion", "auxpty", "lotnumber", "warehouse", "location2", "project", "invtype",
                        "invstatus", "ownertype", "owner", "producedate", "expirydate", "keepertype", "keeper", "unit",
                        "invaccnum"});
    }

    /**
     * 功能描述: 获取退料单可用分录对应的单据投料明细
     *
     * @param filter
     * @param mftOrderBaseNum
     * @param invorg
     * @param baseUnitData
     * @return:
     */
    private Map<Long, List<Map<String,Object>>> getStockMap(QFilter filter,
                                                            Map<Long, BigDecimal> mftOrderBaseNum, DynamicObject invorg, Map<String, String> baseUnitData) {

        // Groups component rows of the ticked order entries by component material master id, read
        // in orderno and orderentryid order. Rows with zero standard quantity are dropped unless
        // sharing follows actual consumption. Rows whose supply org differs from the inventory org
        // are also dropped. getrowMap converts each kept row and expects its order entry in
        // mftOrderBaseNum and its unit in baseUnitData.
        Map<Long, List<Map<String,Object>>> stockMap = new HashMap<>();
        List<Map<String,Object>> rowList=new ArrayList<>();
        Map<String,Object> rowMap=new HashMap<>();

        // 是否开启差异领料匹配运行控制中的“按实际消耗数量进行差异分摊”
        boolean shareByReceived = BackDiffShareAuxMatchUtil.checkUserReceived();

        try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", "pom_mftstock",
                selectStockProperties(), new QFilter[] {filter}, " orderno,orderentryid")) {

            for (Row row : stockData) {

                rowMap=new HashMap<>(16);
                rowList=new ArrayList<>(16);

                BigDecimal standqty = row.getBigDecimal("stockentry.standqty");
                //按实际消耗数量进行差异分摊，不用过滤掉已消耗数量为0的数据
                if(!shareByReceived && BigDecimal.ZERO.compareTo(standqty)==0) {
                    continue;
                }
                Long masteridKey = row.getLong("stockentry.materielmasterid");

                Long supplyorgid = row.getLong("stockentry.supplyorgid");
                // The supply org and the inventory org pk are compared as text.
                if (!supplyorgid.toString().equals(invorg.getPkValue().toString())) {
                    continue;
                }

                if (stockMap.containsKey(masteridKey)) {
                    rowList = stockMap.get(masteridKey);
                    rowMap = getrowMap(row, mftOrderBaseNum, baseUnitData);
                    rowList.add(rowMap);
                    continue;
                }

                rowList = new ArrayList<>();
                rowMap = getrowMap(row,mftOrderBaseNum,baseUnitData);

                rowList.add(rowMap);
                stockMap.put(masteridKey, rowList);
           }

        }

        return stockMap;
    }

    /**
     * Columns of pom_mftstock read by getStockMap and getrowMap; entry-level names carry the
     * stockentry prefix.
     */
    private String  selectStockProperties() {
        StringBuilder selector = new StringBuilder();
        selector.append("id,orderno,orderentryid,baseqty,stockentry.qtytype,stockentry.wipqty,");
        selector.append("stockentry.id,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,");
        selector.append("stockentry.materialid,stockentry.materielmasterid,");
        selector.append("stockentry.supplierid,stockentry.supplyorgid,stockentry.childauxpropertyid,");
        selector.append("stockentry.materialunitid,stockentry.standqty,stockentry.isbackflush,");
        selector.append("stockentry.fixscrap,stockentry.demandqty");
        return selector.toString();
    }

    private  Map<String,Object> getrowMap(Row row,Map<Long, BigDecimal> mftOrderBaseNum,Map<String,String> baseUnitData){
        // Computes the two quantities used for matching. pickbasenum is issued minus rejected plus
        // fed, so 10, 2 and 1 give 9. madebasenum is demandqty unless qtytype is "C" or "A". In
        // those cases it is inbasenum times (demandqty minus fixscrap), divided by the order's
        // baseqty and rounded to the unit's precision with the rounding from
        // MftReqOutBillUtil.getPrecisionaccount. Example: inbasenum 50, demandqty 105, fixscrap 5
        // and baseqty 100 give 50.
        Map<String,Object> rowMap=new HashMap<>();
        BigDecimal actissueqty = row.getBigDecimal("stockentry.actissueqty");
        BigDecimal feedingqty = row.getBigDecimal("stockentry.feedingqty");
        BigDecimal rejectedqty = row.getBigDecimal("stockentry.rejectedqty");
        BigDecimal demandqty = row.getBigDecimal("stockentry.demandqty");
        BigDecimal baseqty = row.getBigDecimal("baseqty");
        BigDecimal fixscrap = row.get("stockentry.fixscrap") == null ? BigDecimal.ZERO : row.getBigDecimal("stockentry.fixscrap");
        Long orderentryid = row.getLong("orderentryid");
        String qtytype = row.getString("stockentry.qtytype");
        BigDecimal pickbasenum = (actissueqty.subtract(rejectedqty)).add(feedingqty);

        //物料对应的主计量单位
        String materialunitid = row.getString("stockentry.materialunitid");
        // baseUnitData is keyed by unit id text, with values of the form
        // "precision@@precisiontype" from getMeasureunitData.
        String measure=baseUnitData.get(materialunitid);
        String[] split = measure.split("@@");
        int precision=Integer.parseInt(split[0]);
        int person=MftReqOutBillUtil.getPrecisionaccount(split[1]);
        BigDecimal madebasenum = demandqty;
        if ("C".equals(qtytype) || "A".equals(qtytype)) {
            BigDecimal mftBaseNum = mftOrderBaseNum.get(orderentryid);
            madebasenum = mftBaseNum.multiply((demandqty.subtract(fixscrap))).divide(baseqty,precision,person);
        }
        // 计算库存可用数量
        rowMap.put("madebasenum",madebasenum);
        rowMap.put("pickbasenum",pickbasenum);
        // The remaining entries feed getDiffStockTotal's owner and aux-property matching and
        // identify the source order entry.
        rowMap.put("qtytype", qtytype);
        rowMap.put("materialunitid", materialunitid);
        rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
        rowMap.put("supplierid", row.getString("stockentry.supplierid"));
        rowMap.put("supplyorgid", row.getString("stockentry.supplyorgid"));
        rowMap.put("childauxpropertyid", row.getString("stockentry.childauxpropertyid"));
        rowMap.put("materialid", row.getLong("stockentry.materialid"));
        rowMap.put("materielmasterid", row.getLong("stockentry.materielmasterid"));
        rowMap.put("orderentryid", row.getLong("orderentryid"));
        rowMap.put("orderno", row.getString("orderno"));
        return rowMap;
    }

    /**
     * 功能描述:获取主计量单位数据
     *
     * @return:
     */
    private Map<String, String> getMeasureunitData() {
        // Reads every measure unit with one SQL query on the base route and maps its id as text to
        // "precision@@precisiontype" for getrowMap.
        Map<String,String> map =new HashMap<>();
        String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit ";
        try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);) {
            for (Row row : queryMainData) {
                String fid = row.getString("fid");
                String precision = row.getString("fprecision");
                String precisiontype = row.getString("fprecisiontype");
                map.put(fid, precision+"@@"+precisiontype);
            }
        }
        return map;


    }

    /**
     * True for null and for strings that are empty after trimming; any other object counts as
     * present.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return (obj == null || obj.toString().trim().length() == 0) ? true : false;
        } else {
            return obj == null ? true : false;
        }
    }

    /**
     * Finds the inventory orgs offered for a production org. An accounting org uses the
     * getAllToOrg result for itself. Otherwise the start org is the first result of getFromOrgs,
     * or, when that is empty, the company from getCompanyByOrg, with 0L when no company is found.
     * The list can be empty, and afterCreateNewData and the invorg F7 both handle that case.
     */
    private List<Long>  getInwareOrgFilter(Long mftOrg){
        List<Long> filterList=new ArrayList<>();
        //获取生产组织的上级组织
        if(checkOrgIsAccount(mftOrg)){
            //核算组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if(!allToOrg.isEmpty()){
                filterList.addAll(allToOrg);
            }
        }else{
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if(fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg;
                if (map == null || map.isEmpty()) {
                    fromOrg = 0L;
                } else {
                    fromOrg = map.get("id");
                }
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if(!allToOrg.isEmpty()){
                    filterList.addAll(allToOrg);
                }
            }else{
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if(!allToOrg.isEmpty()){
                    filterList.addAll(allToOrg);
                }
            }

        }
        return filterList;
    }
    /**
     * Reads fisaccounting from the bos_org record loaded through the cache.
     */
    private boolean checkOrgIsAccount(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * Returns the location ids (entryentity.location, above zero) of the given records in
     * entityName that have isopenlocation true, not the warehouse ids themselves.
     */
    private Set<Long> getWareHouseId(Set<Long> ids, String entityName) {
        String algoKey = "queryWareHouseId";
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        qFilter.and(new QFilter("isopenlocation", QCP.equals, Boolean.TRUE));
        Set<Long> houseSet = new HashSet<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
                "id,entryentity.location", new QFilter[] {qFilter}, "");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long loaction = row.getLong("entryentity.location");
                if(loaction != null && loaction>0){
                    houseSet.add(loaction);
                }
            }
        }
        return houseSet;
    }



}
