/*
 * Drives the edit forms of production material issue and return bills (the feed and return order
 * entities), and only reacts to their own field keys. Lookup filters for warehouse, production
 * org, unit and material follow header and row values. List forms for workshop and production
 * orders are opened from clicks, and closedCallBack writes the chosen records back. Entry rows get
 * production order, order entry and component list references, either typed and checked through
 * setOrderInfo or picked in bulk through a joined DataSet query. Page cache flags and cached
 * display texts are shared between the handlers to suppress change handling or to undo manual
 * edits.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.AccountOrgHelper;
import kd.scmc.im.common.mdc.utils.MeasureUnitUtils;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 生产领料单表单插件.
 * </p>
 */
public class MftReqOutBillEdit extends AbstractBillPlugIn
    implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {

    private static Log logger = LogFactory.getLog(MftReqOutBillEdit.class);
    /**
     * Model field keys. Each *ID key holds the primary key that goes with the text field of the
     * same stem, such as workshop and workshopid.
     */
    public static final String KEY_QTY = "qty";
    public static final String KEY_BIZTYPR = "biztype";
    public static final String KEY_WORKSHOP = "workshop";
    public static final String KEY_WORKSHOPID = "workshopid";
    public static final String KEY_MANUBILL = "manubill";
    public static final String KEY_MANUBILLID = "manubillid";
    public static final String KEY_MANUENTRY = "manuentry";
    public static final String KEY_MANUENTRYID = "manuentryid";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_OPERATIONID = "operationid";
    public static final String KEY_WORKCENTER = "workcenter";
    public static final String KEY_WORKCENTERID = "workcenterid";
    
    /**
     * Entity ids used to open selection lists, to load the chosen records from cache, and to open
     * the production order from a hyperlink.
     */
    public static final String ENTITYID_WORKSHOPSETUP = "mpdm_workshopsetup";
    public static final String ENTITYID_MANUFACTUREBILL = "pom_mftorder";

    public static final String ENTITYID_WORKPROCEDURE = "mpdm_workprocedure";
    public static final String ENTITYID_WORKCENTRE = "mpdm_workcentre";
    public static final String KEY_WAREHOUSE = "warehouse";
    public static final String KEY_ORG = "org";
    public static final String KEY_BIZORG = "bizorg";
    public static final String KEY_ENTRY = "billentry";
    public static final String KEY_MANUFACTUREBILLENTRY = "treeentryentity";//生产工单上的分录

    private static final String KEY_BOS_ORG = "bos_org";//基础资料组织实体
    
    public String isinital = "false";

    @Override
    public void initialize() {
        super.initialize();
        getPageCache().get("isinital");
    }

    @Override
    public void registerListener(final EventObject e) {
        // 车间
        final TextEdit workshop = this.getView().getControl("workshop");
        // The click listener is what makes beforeClick fire for the workshop text field, so that
        // the workshop setup list can be shown for it.
        workshop.addClickListener(this);

        final UnitEdit unitEdit = this.getView().getControl("unit");
        unitEdit.addBeforeF7SelectListener(this);

        final BasedataEdit orgEdit = this.getView().getControl("bizorg");
        orgEdit.addBeforeF7SelectListener(this);

        final BasedataEdit materialEdit = this.getView().getControl("material");
        materialEdit.addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getView().getControl(KEY_WAREHOUSE)).addBeforeF7SelectListener(this);

        final EntryGrid entryGrid = this.getView().getControl("billentry");
        // 增加分录超链接类型事件监听器
        entryGrid.addHyperClickListener(this);
        
        // Routes clicks on the manubill control to click(), which calls showBillList.
        this.addClickListeners(new String[] {KEY_MANUBILL});

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final String fieldKey = e.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (StringUtils.equals(MftReqOutBillEdit.KEY_WAREHOUSE, fieldKey)) {
            final DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入库存组织。", "MftReqOutBillEdit_0", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Restricts the warehouse lookup to the ids that WarehouseHelper returns for the
            // inventory org (header "org").
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs((Long)org.getPkValue());
            final QFilter qfilter = new QFilter("id", "in", warehouseids);
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if (StringUtils.equals("bizorg", fieldKey)) {
            final DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("org");
            if (null == supplyOrg) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入库存组织。", "MftReqOutBillEdit_1", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // The inventory org id is passed to getFromOrgs with the codes "05" and "04", and the
            // production org lookup is limited to the ids it returns.
            final List<Long> idList =
                OrgUnitServiceHelper.getFromOrgs("05", (Long)supplyOrg.getPkValue(), "04", true);
            showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", QCP.in, idList));
        } else if (StringUtils.equals("unit", fieldKey)) {
            final EntryGrid entryGrid = this.getView().getControl("billentry");
            // Unit is an entry field, so the row that supplies the material has to be selected.
            // Only the first selected row is used.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showMessage(
                    ResManager.loadKDString("未选中分录。", "MftReqOutBillEdit_2", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            final int rowIndex = entryGrid.getSelectRows()[0];
            final DynamicObject material = (DynamicObject)getModel().getValue("material", rowIndex);
            if (null == material) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择物料。", "MftReqOutBillEdit_4", "scmc-mm-mdc", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Collects the measureunitid id of every measurement unit that MeasureUnitUtils
            // returns for this material.
            final DynamicObject[] ids =
                MeasureUnitUtils.getMeasureUnit(material.getLong("id"));
            final ArrayList<Long> idList = new ArrayList<>();
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    idList.add(ids[i].getDynamicObject("measureunitid").getLong("id"));
                }
            }
            // When the material yields no units, the list keeps whatever filters it already had.
            if (CollectionUtils.isNotEmpty(idList)) {
                final List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // Any existing "id in" filter is dropped first. The list is then limited to
                // exactly this material's units, rather than to the overlap with another id list.
                qFilters.removeIf(var -> QCP.in.equals(var.getCP()) && "id".equals(var.getProperty()));
                qFilters.add(new QFilter("id", QCP.in, idList));
            }
        } else if (StringUtils.equals("material", fieldKey)) {
            // Material filtering only applies on the im_mdc_mftfeedorder form, and only to rows
            // whose isadd flag is set. Other rows and forms get the unfiltered list.
            final String formId = this.getModel().getDataEntityType().getName();
            final boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
            if (isMftReqOut) {
                final EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    // With no selected row the lookup opens without the extra filter and is not
                    // cancelled.
                    return;
                }
                int rowIndex = entryGrid.getSelectRows()[0];
                Boolean isadd = (Boolean)this.getModel().getValue("isadd", rowIndex);
                if (isadd) {
                    DynamicObject org = (DynamicObject)getModel().getValue("bizorg");
                    if (null == org) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。",
                            "MftReqOutBillEdit_5", "scmc-mm-mdc", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // Adds the base data filter of bd_materialmftinfo for the production org
                    // (bizorg) to the material list.
                    QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter(
                        "bd_materialmftinfo", Long.parseLong(org.getPkValue().toString()));
                    ListShowParameter listShowParameter =
                        (ListShowParameter)e.getFormShowParameter();
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(mftmaterialFilter);
                }
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        final String key = e.getProperty().getName();
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
            
        // Only the first entry of the change set is read. When several rows change in one event,
        // only the first row is handled.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The cached "workshop" value is the name picked in the list. A typed text that differs
        // from it is replaced by the cached name, and clearing the text also clears workshopid.
        // Example: cache holds "Line A" and the user types "X"; the value is reset to "Line A",
        // which re-enters here with a matching value and stops.
        if (KEY_WORKSHOP.equals(key)) {
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue("workshopid", null);
            }
            if (this.getPageCache().get(KEY_WORKSHOP) == null) {
                this.getModel().setValue("workshopid", null);
            } else {
                final String str = this.getPageCache().get(KEY_WORKSHOP);
                if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
                    this.getModel().setValue("workshop", str);
                }
            }
        }
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // The entry row at the changed index, which setIsRework later reads the material and
        // manuentryid from.
        DynamicObject entryDyn = getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);
        // 表格控件中修改rowIndex为当前行
        String entityName = this.getModel().getDataEntityType().getName();
        // The entity name is compared with the BillTypeEnum names to tell the feed order from the
        // return order.
        boolean isFeed = BillTypeEnum.FEED_ORDER.getName().equals(entityName);
        boolean isReturn = BillTypeEnum.RETURN_ORDER.getName().equals(entityName);
        if ((isFeed ||  isReturn) && KEY_MANUBILL.equals(key)) {
            String orderno = (String)getModel().getValue(KEY_MANUBILL, rowIndex);
            // A blank order number clears all of the row's order and component list references.
            // The productline field is cleared only when productiondomain is "E".
            if (StringUtils.isBlank(orderno)) {
                getModel().setValue(KEY_MANUBILL, null, rowIndex);
                getModel().setValue(KEY_MANUBILLID, null, rowIndex);
                getModel().setValue("manuentryid", null, rowIndex);
                getModel().setValue("srcbillnumber", null, rowIndex);
                getModel().setValue("mainbillnumber", null, rowIndex);
                getModel().setValue("mainbillid", null, rowIndex);
                getModel().setValue("mainbillentity", null, rowIndex);
                getModel().setValue(KEY_MANUENTRY, null, rowIndex);
                String type = (String)getModel().getValue("productiondomain");
                if ("E".equals(type)) {
                    getModel().setValue("productline", null, rowIndex);
                }
            } else {
                // A non-blank number is checked, together with any typed entry number, by
                // setOrderInfo. An empty result means the row was filled, and the rework flag is
                // then recomputed. Otherwise the message is shown and manubill is cleared, which
                // comes back here through the blank branch and clears the rest of the row.
                String manuentry = (String)getModel().getValue(KEY_MANUENTRY, rowIndex);
                String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
                if (StringUtils.isBlank(setOrderInfo)) {
                    // 计算是否返工
                    setIsRework(entryDyn);
                } else {
                    this.getView().showTipNotification(setOrderInfo);
                    getModel().setValue(KEY_MANUBILL, null, rowIndex);
                }
            }
            // Leaves the ignore flag at "false" after handling an order number, whatever it was
            // set to during the nested setValue calls.
            getPageCache().put("isIgnoreChangeListener", "false");
        }
        
        // 改变分录，填充分录上的信息
        if (isFeed && KEY_MANUENTRY.equals(key)) {
            String isIgnoreEntrySeqChange = getPageCache().get("isIgnoreEntrySeqChange");
            if (!"true".equals(isIgnoreEntrySeqChange)) {
                String orderno = (String)getModel().getValue(KEY_MANUBILL, rowIndex);
                String manuentry = (String)getModel().getValue(KEY_MANUENTRY, rowIndex);
                String setOrderInfo = setOrderInfo(rowIndex, orderno, manuentry);
                if (StringUtils.isBlank(setOrderInfo)) {
                    // 计算返工公用方法
                    setIsRework(entryDyn);
                } else {
                    this.getView().showTipNotification(setOrderInfo);
                    getModel().setValue(KEY_MANUBILL, null, rowIndex);
                }
            }
            getPageCache().put("isIgnoreChangeListener", "false");
        }
        // Works like the workshop block, but per row. The cache holds the operation number chosen
        // in the list, and clearing the text clears operationid on the changed row.
        if (KEY_OPERATION.equals(key)) {
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue(KEY_OPERATIONID, null, rowIndex);
            }
            // pageCache中存储的为列表选中的工序编码，需要与model中的值进行判断，再赋值
            if (this.getPageCache().get(KEY_OPERATION) == null) {
                this.getModel().setValue(KEY_OPERATIONID, null, rowIndex);
            } else {
                final String str = this.getPageCache().get(KEY_OPERATION);
                if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
                    this.getModel().setValue(KEY_OPERATION, str, rowIndex);
                }
            }
        }
        // Works like the operation block, with the work center name cached by closedCallBack.
        if (KEY_WORKCENTER.equals(key)) {
            if ("".equals(newValue) || newValue == null) {
                this.getModel().setValue(KEY_WORKCENTERID, null, rowIndex);
            }
            // pageCache中存储的为列表选中的工作中心名称，需要与model中的值进行判断，再赋值
            if (this.getPageCache().get(KEY_WORKCENTER) == null) {
                this.getModel().setValue(KEY_WORKCENTERID, null, rowIndex);
            } else {
                final String str = this.getPageCache().get(KEY_WORKCENTER);
                if (newValue != null && !"".equals(newValue) && !newValue.toString().equals(str)) {
                    this.getModel().setValue(KEY_WORKCENTER, str, rowIndex);
                }
            }
        }
        // 修改物料重新计算是否返工
        if ("material".equals(key)) {
            setIsRework(entryDyn);
        }
        // Looks up the row's outbound type in the header invscheme's outinvtypeentry rows. When a
        // row has the same outinvtype id and non-empty owner and keeper types, those types are
        // copied to the entry row. The loop does not break, so the last matching scheme row wins.
        if ("outinvtype".equals(key)) {
            Object outinvType = getModel().getValue("outinvtype", rowIndex);
            Long outinvTypeId = getDyObjId(outinvType);
            DynamicObject invScheme = (DynamicObject)getModel().getValue("invscheme");
            if (invScheme != null) {
                DynamicObjectCollection outInvTypeEntry =
                    invScheme.getDynamicObjectCollection("outinvtypeentry");
                for (DynamicObject dyn : outInvTypeEntry) {
                    Object outinvtype = dyn.get("outinvtype");
                    Long dyObjId = getDyObjId(outinvtype);
                    String outOwnerType = dyn.getString("outownertype1");
                    String outKeeperType = dyn.getString("outkeepertype1");
                    // 按出库类型匹配方案分录，带出出库货主类型和保管者类型
                    if (dyObjId != null
                        && (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType))
                        && !"".equals(outKeeperType)) {
                        getModel().setValue("outownertype", outOwnerType, rowIndex);
                        getModel().setValue("outkeepertype", outKeeperType, rowIndex);
                    }
                }
            }
        }

    }

    /**
     * 获得id
     * 
     * @param dyObj 对象
     * @return Long类型ID值
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject)dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long)dyObj;
        } else {
            return null;
        }
    }

    /**
     * 根据生产工单号和分录行号带出工单及组件清单信息
     * 
     * @param orderno 制造单据编号(生产工单单号)
     * @param manuentryStr 制造分录行号(工单分录)
     * @return 校验不通过时的提示信息，通过时为空串
     */
    private String setOrderInfo(int rowIndex, String orderno, String manuentryStr) {
        String result = "";
        if (StringUtils.isNotBlank(orderno)) {
            QFilter filter = new QFilter("billno", QCP.equals, orderno);
            String seqInfo = ResManager.loadKDString("分录", "MftReqOutBillEdit_10",
                "scmc-mm-mdc", new Object[0]);
            if (StringUtils.isNotBlank(manuentryStr)) {
                // manuentryStr must hold a decimal integer, because Integer.parseInt is applied to
                // it here and again in the entry loop.
                int manuentry = Integer.parseInt(manuentryStr);
                filter.and(new QFilter("treeentryentity.seq", QCP.equals, manuentry));
                // seqInfo only feeds the failure message. Example: manuentryStr "3" gives the
                // loaded "第%1$s" pattern with 3 filled in; without a row number the generic word
                // for entry is used.
                seqInfo = String.format(
                    ResManager.loadKDString("第%1$s", "MftReqOutBillEdit_13", "scmc-mm-mdc",
                        new Object[0]),
                    manuentryStr);
            }
            filter.and(new QFilter("billstatus", QCP.equals, "C"));
            filter.and(
                    new QFilter("transactiontype.isoffreqallowed", QCP.equals, Boolean.TRUE));// 是否组件清单外领退料
            filter.and(new QFilter("treeentryentity.planstatus", QCP.in,
                    new Object[] {"C"}));
            filter.and(new QFilter("treeentryentity.bizstatus", QCP.equals, "A"));//业务状态正常
            filter.and(
                    new QFilter("treeentryentity.producttype", QCP.equals, "C"));//主产品
            QFilter orgFilter = null;
            DynamicObject org = (DynamicObject)getModel().getValue(KEY_BIZORG);
            if (org != null) {
                orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
            } else {
                orgFilter = new QFilter("org", QCP.equals, 0L);
            }
            filter.and(orgFilter);

            String mftOrderName = "pom_mftorder";
            String mftStockName = "pom_mftstock";
            String selectProperties =
                "billno,treeentryentity.seq,treeentryentity.id,treeentryentity.producttype,treeentryentity.tracknumber,treeentryentity.bdproject";
            // The productiondomain property is checked to exist before its value is read. Only
            // entities that define it with value "E" switch to the prop_ order and stock entities
            // and also load productline.
            boolean isExistDomain = this.getModel().getDataEntity().containsProperty("productiondomain");
            if (isExistDomain && "E"
                .equals(this.getModel().getValue("productiondomain"))) {
                // 生产工单表
                mftOrderName = "prop_mftorder";
                // 组件清单表
                mftStockName = "prop_mftstock";
                selectProperties += ",treeentryentity.productline";
            }
            // Returns at most one order, or null when nothing matches.
            DynamicObject orderBill = BusinessDataServiceHelper.loadSingle(mftOrderName,
                    selectProperties, filter.toArray());
            DynamicObject orderEntry = null;
            if (null != orderBill) {
                DynamicObjectCollection orderEntrys =
                    orderBill.getDynamicObjectCollection("treeentryentity");
                // Picks the entry to use. Without a typed number it takes the first main product
                // entry (producttype "C"); otherwise it takes the entry whose seq equals the
                // number. Since && binds tighter than ||, the condition reads as (blank and main
                // product) or (given and seq matches).
                for (DynamicObject temp : orderEntrys) {
                    long seq = temp.getInt("seq");
                    String producttype = temp.getString("producttype");// 产品类型：主产品
                    if (StringUtils.isBlank(manuentryStr) && StringUtils.equals("C", producttype)
                        || (StringUtils.isNotBlank(manuentryStr)
                            && Integer.parseInt(manuentryStr) == seq)) {
                        orderEntry = temp;
                        break;
                    }
                }
            }
            if (null != orderEntry) {
                long orderentryid = orderEntry.getLong("id");
                QFilter qf = new QFilter("orderentryid.id", QCP.equals, orderentryid);
                // The component list is found through its orderentryid, that is, the id of the
                // matched order entry.
                DynamicObject stockObj = BusinessDataServiceHelper.loadSingle(mftStockName,
                    "billno,billstatus,stockentry,stockentry.id", qf.toArray());
                if (stockObj != null) {
                    // A component list that exists but is not in status "C" yields a message with
                    // its bill number, and nothing is written to the row.
                    if (!"C".equals(stockObj.getString("billstatus"))) {
                        result = String.format(ResManager.loadKDString("组件清单%s未审核。",
                            "MftReqOutBillEdit_15", "scmc-mm-mdc", new Object[0]),
                            stockObj.getString("billno"));
                    } else {
                        // Writes the order number and id and the order entry id. The component
                        // list number goes into both srcbillnumber and mainbillnumber, and
                        // mainbillentity receives the stock entity name used, so later steps know
                        // which entity mainbillid refers to.
                        getModel().setValue(KEY_MANUBILL, orderBill.getString("billno"), rowIndex);
                        getModel().setValue(KEY_MANUBILLID, orderBill.getPkValue(), rowIndex);
                        getModel().setValue("manuentryid", orderEntry.getPkValue(), rowIndex);// 生产工单分录id
                        getModel().setValue("srcbillnumber", stockObj.getString("billno"),
                            rowIndex);// 源头单据编号
                        getModel().setValue("mainbillnumber", stockObj.getString("billno"),
                            rowIndex);// 组件清单编号
                        getModel().setValue("mainbillid", stockObj.getString("id"), rowIndex);// 组件清单id
                        getModel().setValue("mainbillentity", mftStockName, rowIndex);// 组件清单所属的实体
                        // Writes back the matched entry's seq. When no entry number was typed,
                        // this fills in the main product row that was found.
                        getModel().setValue(KEY_MANUENTRY, orderEntry.get("seq"), rowIndex);
                        getModel().setValue("tracknumber", orderEntry.get("tracknumber"), rowIndex);
                        getModel().setValue("project", orderEntry.get("bdproject"), rowIndex);
                        if (isExistDomain && "E".equals(this
                            .getModel().getValue("productiondomain"))) {
                            //生产领料填生产线
                            getModel().setValue("productline", orderEntry.get("productline"),
                                rowIndex);
                        }
                    }

                } else {
                    // The order entry matched but no component list references it.
                    result = String.format(ResManager.loadKDString("生产工单%1$s第%2$s行无对应组件清单。",
                        "MftReqOutBillEdit_7", "scmc-mm-mdc", new Object[0]), orderno,
                        orderEntry.getInt("seq"));
                }
            } else {
                // No order or entry met the filter and entry rules. The message lists those rules
                // and names the order number and seqInfo.
                result = String.format(ResManager.loadKDString("生产工单“%1$s”%2$s行不满足条件（生产工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领退料=是）或者无分录数据。",
                    "MftReqOutBillEdit_12", "scmc-mm-mdc", new Object[0]), orderno, seqInfo);
            }

        }
        return result;
    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control con = (Control)evt.getSource();
        final String key = con.getKey();
        if (key.equals(KEY_WORKSHOP)) {
            final DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue(KEY_BIZORG);
            if (null == supplyOrg) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入生产组织。", "MftReqOutBillEdit_3", "scmc-mm-mdc", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 车间
            final List<QFilter> qfList = new ArrayList<>();
            final QFilter auditFilter = new QFilter("status", QCP.equals, "C");
            final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            // Gives (createorg = production org OR ctrlstrategy = "5"). The list's filter
            // collection combines it with the status and enable filters.
            final QFilter orgFilter = new QFilter("createorg", QCP.equals, supplyOrg.get("id"))
                .or("ctrlstrategy", QCP.equals, "5");
            qfList.add(auditFilter);
            qfList.add(enableFilter);
            qfList.add(orgFilter);
            final ListShowParameter showParameter =
                ShowFormHelper.createShowListForm(ENTITYID_WORKSHOPSETUP, false);
            final CloseCallBack closeCallBack = new CloseCallBack(this, "workshop");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().setQFilters(qfList);
            this.getView().showForm(showParameter);

        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("workshop".equals(closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows =
                (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Only the first selected workshop is used. Its workshoporg name is put into the cache
            // before setValue, so that propertyChanged sees a value equal to the cache and keeps
            // it rather than reverting it.
            if (rows != null && !rows.isEmpty()) {
                final Object pkValue = rows.get(0).getPrimaryKeyValue();
                final DynamicObject obj =
                    BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKSHOPSETUP);
                if (obj == null) {
                    return;
                }
                this.getPageCache().put("workshop", obj.getString("workshoporg.name"));
                this.getModel().setValue("workshop", obj.getString("workshoporg.name"));
                this.getModel().setValue("workshopid", obj.getPkValue());
            }
        }
        // Multi-selected production order entries fill the entry grid. The first valid one goes
        // into the selected row and the others are inserted as new rows right after it.
        if (KEY_MANUBILL.equals(closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows =
                (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                StringBuilder errMessage = new StringBuilder();

                final EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObjectCollection billentry = this.getModel()
                    .getDataEntity(true)
                    .getDynamicObjectCollection(KEY_ENTRY);
                List<Object> pkValues = new ArrayList<>();
                // The entry primary keys of the selected list rows, which are production order
                // entry ids, drive both queries below.
                rows.forEach(t -> pkValues.add(t.getEntryPrimaryKeyValue()));
                String type = (String)getModel().getValue("productiondomain");
                String orderEntity = "pom_mftorder";
                String stockEntity = "pom_mftstock";
                String stockFiled = "billno as stockbillno,billstatus,id as stockid,orderentryid.id";
                if ("E".equals(type)) {
                    orderEntity = "prop_mftorder";
                    stockEntity = "prop_mftstock";
                    stockFiled +=",productline.id";
                }

                // One query reads the order entries and the other reads the component lists that
                // point at them. Both DataSets are closed by try-with-resources, and the joined
                // result res is closed separately at the end.
                try (DataSet order = QueryServiceHelper.queryDataSet("query_mftorder", orderEntity,
                    "id,billno,treeentryentity.seq as seq,treeentryentity.id as entryid",
                    new QFilter[] {
                            new QFilter("treeentryentity.id", QCP.in, pkValues)},
                    "");
                    DataSet stock = QueryServiceHelper.queryDataSet("query_mftstock",
                        stockEntity, stockFiled,
                        new QFilter[] {new QFilter("orderentryid.id", QCP.in, pkValues)}, "");) {
                    DataSet res = null;
                    // A left join keeps order entries without a component list; their stock
                    // columns come back empty. With productiondomain "E" the productline.id column
                    // is carried through as well.
                    if (!"E".equals(type)) {
                        res = order.leftJoin(stock).select(new String[] {"id", "seq", "billno", "stockid",
                            "billstatus", "stockbillno", "entryid"})
                            .on("entryid", "orderentryid.id").finish();
                    } else {
                        res = order.leftJoin(stock).select(new String[] {"id", "seq", "billno", "stockid",
                            "billstatus", "stockbillno", "entryid", "productline.id"})
                            .on("entryid", "orderentryid.id").finish();
                    }
                    
                    boolean flag = true;
                    // newentry creates a blank row. The code takes the last row of the collection,
                    // removes it straight away, and keeps it only as the template that later
                    // selections clone.
                    this.getView().invokeOperation("newentry");
                    DynamicObject tempt = billentry.get(billentry.size() - 1);
                    billentry.remove(tempt);
                    DynamicObject dynamicObject = new DynamicObject();
                    // 第一条选中记录填入当前行，其余记录以新增行复制后依次插入
                    for (int i = 0; i < pkValues.size(); i++) {
                        Object o = pkValues.get(i);
                        // copy() is taken so that res stays available to be filtered again for the
                        // next id. Only the first joined row per entry id is used, and ids with no
                        // row are skipped silently.
                        DataSet select = res.copy().where("entryid =" + o);
                        if (select.hasNext()) {
                            Row next = select.next();
                            String stockbillno = next.getString("stockbillno");
                            // An empty component list number means the left join found none, so an
                            // error is appended and no row is written. Messages are concatenated
                            // without a separator.
                            if (StringUtils.isEmpty(stockbillno)) {
                                if (!"E".equals(type)) {
                                    errMessage.append(String.format(
                                        ResManager.loadKDString("生产工单[%1$s]第[%2$s]行无相应组件清单。",
                                            "MftReqOutBillEdit_9", "scmc-mm-mdc", new Object[0]),
                                        next.getString("billno"), next.get("seq")));
                                } else {
                                    errMessage.append(String.format(
                                        ResManager.loadKDString("流程生产工单[%1$s]第[%2$s]行无相应流程用料清单。",
                                            "MftReqOutBillEdit_16", "scmc-mm-mdc", new Object[0]),
                                        next.getString("billno"), next.get("seq")));
                                }
                            } else {
                                String billstatus = next.getString("billstatus");
                                if (!"C".equals(billstatus)) {
                                    if (!"E".equals(type)) {
                                        errMessage.append(String.format(
                                            ResManager.loadKDString("生产工单[%1$s]所对应的组件清单[%2$s]未审核。",
                                                "MftReqOutBillEdit_6", "scmc-mm-mdc", new Object[0]),
                                            next.get("billno"), next.get("stockbillno")));
                                    } else {
                                        errMessage.append(String.format(
                                            ResManager.loadKDString("流程生产工单[%1$s]所对应的流程用料清单[%2$s]未审核。",
                                                "MftReqOutBillEdit_17", "scmc-mm-mdc", new Object[0]),
                                            next.get("billno"), next.get("stockbillno")));
                                    }
                                } else {
                                    // flag stays true until the first valid selection, which
                                    // reuses the selected row instead of a clone.
                                    if (flag) {
                                        dynamicObject =
                                            billentry.get(rowIndex);
                                    } else {
                                        dynamicObject = (DynamicObject)OrmUtils.clone(tempt, true, true);
                                    }
                                    this.getPageCache().put("isIgnoreEntrySeqChange", "false");
                                    // The fields are set directly on the entry object, so no
                                    // propertyChanged fires for them, and the grid is refreshed
                                    // once through updateView afterwards. Tracknumber and project
                                    // are not set on this path.
                                    dynamicObject.set(KEY_MANUBILL, next.getString("billno"));
                                    dynamicObject.set(KEY_MANUBILLID, next.get("id"));
                                    dynamicObject.set("manuentryid", next.get("entryid"));
                                    dynamicObject.set(KEY_MANUENTRY, next.get("seq"));
                                    dynamicObject.set("srcbillnumber", next.get("stockbillno"));
                                    dynamicObject.set("mainbillnumber", next.get("stockbillno"));
                                    dynamicObject.set("mainbillid", next.get("stockid"));
                                    if ("E".equals(type)) {
                                        dynamicObject.set("mainbillentity", "prop_mftstock");//组件清单所属实体
                                        // For productiondomain "E", productline receives the work
                                        // centre record that getWorkCenter loads from the joined
                                        // productline.id.
                                        dynamicObject.set("productline", getWorkCenter(next.get("productline.id")));//生产线
                                    }else {
                                        dynamicObject.set("mainbillentity", "pom_mftstock");//组件清单所属实体
                                    }
                                    // Computes the rework flag on the object itself, since these
                                    // rows are not written through the model.
                                    setReWorkByDynamicObject(dynamicObject);
                                    if (flag) {
                                        flag = false;
                                    }else {
                                        rowIndex +=1;
                                        billentry.add(rowIndex, dynamicObject);
                                    }
                                }
                            }
                        }
                        select.close();
                    }
                    res.close();
                }
                this.getView().updateView(KEY_ENTRY);
                // isBlank accepts the StringBuilder as a CharSequence, so a notification shows
                // only when at least one error was appended.
                if (!StringUtils.isBlank(errMessage)) {
                    this.getView().showTipNotification(errMessage.toString());
                }
            }
        }
        // Only the first selected operation is used. Its number is cached before setValue so the
        // operation check in propertyChanged keeps it, and operationid is set on the same selected
        // row.
        if (KEY_OPERATION.equals(closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows =
                (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                final EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                final int rowIndex = entryGrid.getSelectRows()[0];
                final Object pkValue = rows.get(0).getPrimaryKeyValue();
                final DynamicObject obj =
                    BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKPROCEDURE);
                if (obj == null) {
                    return;
                }
                this.getPageCache().put(KEY_OPERATION, obj.getString("number"));
                this.getModel().setValue("operation", obj.getString("number"), rowIndex);
                this.getModel().setValue(KEY_OPERATIONID, obj.getPkValue(), rowIndex);
            }
        }
        // Works like the operation branch, caching and writing the work center name together with
        // workcenterid.
        if (KEY_WORKCENTER.equals(closedCallBackEvent.getActionId())) {
            final ListSelectedRowCollection rows =
                (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                final EntryGrid entryGrid = this.getView().getControl("billentry");
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }
                final int rowIndex = entryGrid.getSelectRows()[0];
                final Object pkValue = rows.get(0).getPrimaryKeyValue();
                final DynamicObject obj =
                    BusinessDataServiceHelper.loadSingleFromCache(pkValue, ENTITYID_WORKCENTRE);
                if (obj == null) {
                    return;
                }
                this.getPageCache().put(KEY_WORKCENTER, obj.getString("name"));
                this.getModel().setValue(KEY_WORKCENTER, obj.getString("name"), rowIndex);
                this.getModel().setValue(KEY_WORKCENTERID, obj.getPkValue(), rowIndex);
            }
        }
    }
    
    /**
     * Loads the mpdm_workcentre record with the given id from cache, selecting only its id, and
     * returns null when none matches.
     */
    private DynamicObject getWorkCenter(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_workcentre", "id",
                new QFilter[] {new QFilter("id", "=", id)});
    }
    
    /**
     * 设置是否返工
     * @param billEntry
     */
    private void setReWorkByDynamicObject(DynamicObject billEntry) {
        // isrework becomes true only when a pom_mftorder entry has this row's manuentryid and a
        // material whose masterid equals the row material's masterid. A zero masterid or entry id
        // skips the query and leaves false. The flag is set directly on the object, with no model
        // event.
        if (null != billEntry) {

            boolean existsFlag = false;
            DynamicObject invMaterial = billEntry.getDynamicObject("material");
            if (null != invMaterial) {
                DynamicObject master = invMaterial.getDynamicObject("masterid");

                long masterid = master.getLong("id");
                long orderEntryId = billEntry.getLong("manuentryid");
                if (masterid != 0 && orderEntryId != 0) {
                    QFilter qFilter = new QFilter("treeentryentity.material.masterid", "=", masterid);
                    qFilter.and("treeentryentity.id", "=", orderEntryId);
                    existsFlag = QueryServiceHelper.exists("pom_mftorder", qFilter.toArray());
                }
            }

            billEntry.set("isrework", existsFlag);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("isIgnoreChangeListener", "true");
        setSupplyOwner();
        this.getPageCache().put("isIgnoreChangeListener", "false");
        // 设置默认的单据实体
        String billEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        this.getModel().setValue("billentity", billEntityName);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.getPageCache().put("isIgnoreChangeListener", "true");
        getPageCache().put("isIgnoreChangeListener", "false");
        final String formId = this.getModel().getDataEntityType().getName();
        final boolean isMftReqOut = "im_mdc_mftfeedorder".equals(formId);
        final boolean isMftReqReturn = "im_mdc_mftreturnorder".equals(formId);
        IFormView view = this.getView();
        // On the feed and return forms the add-row button is enabled. An empty production org is
        // defaulted from the inventory org: the org itself when getFromOrgs lists it, otherwise
        // the first id returned. When there are none, the first org that getAllOrgByViewNumber
        // gives for "04" is used.
        if (isMftReqOut || isMftReqReturn) {
            view.setEnable(true, new String[] {"addrow"});// 增行按钮
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue(KEY_BIZORG);
            if (null == bizorg) {
                DynamicObject supplyOrg = (DynamicObject)this.getModel().getValue("org");
                if (supplyOrg != null) {
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05",
                        (Long)supplyOrg.getPkValue(), "04", true);
                    if (null != idList && idList.size() > 0) {// 存在关联的生产组织
                        Long supplyIrgId = supplyOrg.getLong("id");
                        if (idList.contains(supplyIrgId)) {
                            this.getModel().setValue(KEY_BIZORG, supplyIrgId);
                        } else {
                            this.getModel().setValue(KEY_BIZORG, idList.get(0));
                        }
                    } else {
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("04", false);
                        if (orgIds.size() > 0) {
                            this.getModel().setValue(KEY_BIZORG, orgIds.get(0));
                        }
                    }
                }
            }
        }
        // 对符合规则的分录行的字段置 可填
        final String[] fields = new String[] {"material"};
        // On a feed order in status "A", material is made editable on every row. Grid indexes are
        // 0-based while seq starts at 1, so seq 1 maps to index 0.
        if (isMftReqOut && "A"
            .equals(this.getModel().getValue("billstatus"))) {
            DynamicObjectCollection billentrys = getModel().getEntryEntity(KEY_ENTRY);
            for (final DynamicObject billentry : billentrys) {
                final int index = billentry.getInt("seq") - 1;
                for (final String field : fields) {
                    view.setEnable(true, index, new String[] {field});
                }
            }
        }
        
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection billEntities = dataEntity.getDynamicObjectCollection(KEY_ENTRY);
        //是否新增行
        for (DynamicObject billEntity : billEntities) {
            Boolean isAdd = billEntity.getBoolean("isadd");
            if (!isAdd) {
                view.setEnable(false, new String[] {"addrow"});
            }
        }
    }

    private void setSupplyOwner() {
        // Fills supplyowner only when an org is set and no owner exists yet, using the account org
        // that AccountOrgHelper returns for the org id and "05".
        final DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject supplyowner = (DynamicObject)this.getModel().getValue("supplyowner");
        if (!isNull(org) && isNull(supplyowner)) {
            supplyowner = AccountOrgHelper.getAccountByOrg(org.getLong("id"), "05");// 货主
            this.getModel().setValue("supplyowner", supplyowner);
        }
    }

    /**
     * 判断对象是否为空，字符串去除空白后为空也视为空
     * 
     * @param obj
     * @return
     */
    private boolean isNull(final Object obj) {
        // Strings that are empty after trim count as empty, and any other object only when it is
        // null. Example: "  " gives true and 0L gives false.
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Marks the page as loaded by storing "true" under isinital in the page cache.
        getPageCache().put("isinital", Boolean.TRUE.toString());
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final FormOperate source = (FormOperate)e.getSource();
        final String operateKey = source.getOperateKey();
        // unaudit passes the option variable ismanual = "true" to the operation.
        if ("unaudit".equals(operateKey)) {
            source.getOption().setVariableValue("ismanual", "true");
        }
		// copyentryrow sets isIgnoreChangeEntryIsAdd so that afterAddRow does not mark the copied
		// rows. afterDoOperation resets it to "false".
		if ("copyentryrow".equals(operateKey)) {
	        getPageCache().put("isIgnoreChangeEntryIsAdd", "true");
        }
		// batchfillorderinfo needs exactly one selected row as its source. Zero or several rows
		// cancel the operation with a tip.
		if ("batchfillorderinfo".equals(operateKey)) {
		    EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
		    
            if (entryGrid.getSelectRows().length != 1) {
                e.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行分录。", "MftReqOutBillEdit_14", "scmc-mm-mdc", new Object[0]));
            }
        }


    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A newly added row is marked isadd = "1" at the first selected row. Without a selection
        // the handler returns at once, and the later blocks do not run for that operation.
        if ("newentry".equals(e.getOperateKey())) {
            final EntryGrid entryGrid = this.getView().getControl("billentry");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            this.getModel().setValue("isadd", "1", rowIndex);
        }
        // These status changes reload the bill so the form shows the saved state.
        if ("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())
            || "unsubmit".equals(e.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }
        final boolean isMftReqOut = "im_mdc_mftfeedorder"
            .equals(this.getModel().getDataEntityType().getName());
        IFormView view = this.getView();
        final String[] fields = new String[] {"material"};
        // Material is re-enabled after every operation, for the same reason and with the same
        // seq-to-index rule as in afterBindData.
        if (isMftReqOut && "A"
            .equals(this.getModel().getValue("billstatus"))) {
            DynamicObjectCollection billentrys = getModel().getEntryEntity(KEY_ENTRY);
            // 遍历分录
            for (final DynamicObject billentry : billentrys) {
                final int index = billentry.getInt("seq") - 1;
                // 字段置为可编辑
                for (final String field : fields) {
                    view.setEnable(true, index, new String[] {field});
                }
            }

        }
        if ("copyentryrow".equals(e.getOperateKey())) {
	        getPageCache().put("isIgnoreChangeEntryIsAdd", "false");
        }
        // Copies the order and component list references of the one selected row (checked in
        // beforeDoOperation) into every row whose manubill is blank. Rows that already have an
        // order are left alone. Each value goes through setValue, so change handlers run for the
        // filled rows.
        if ("batchfillorderinfo".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            
            int selectedRow = entryGrid.getSelectRows()[0];
            DynamicObject orderEntryDym =
                this.getModel().getEntryRowEntity(KEY_ENTRY, selectedRow);
            
            if (null != orderEntryDym) {
                DynamicObjectCollection billEntrys =
                       this.getModel().getEntryEntity(KEY_ENTRY);
                for (DynamicObject billEntry : billEntrys) {
                    String orderBillNo = billEntry.getString(KEY_MANUBILL);
                    //将空的生产工单填充为选中行的值
                    if (StringUtils.isBlank(orderBillNo)) {
                        // seq is 1-based, so subtracting 1 gives the model row index.
                        int entryIndex = billEntry.getInt("seq") - 1;
                        this.getModel().setValue(KEY_MANUBILL, orderEntryDym.get(KEY_MANUBILL), entryIndex);
                        this.getModel().setValue(KEY_MANUBILLID, orderEntryDym.get(KEY_MANUBILLID), entryIndex);
                        this.getModel().setValue("manuentryid", orderEntryDym.get("manuentryid"), entryIndex);
                        this.getModel().setValue("srcbillnumber", orderEntryDym.get("srcbillnumber"), entryIndex);
                        this.getModel().setValue("mainbillnumber", orderEntryDym.get("mainbillnumber"), entryIndex);
                        this.getModel().setValue("mainbillid", orderEntryDym.get("mainbillid"), entryIndex);
                        this.getModel().setValue("mainbillentity", orderEntryDym.get("mainbillentity"), entryIndex);
                        this.getModel().setValue(KEY_MANUENTRY, orderEntryDym.get(KEY_MANUENTRY), entryIndex);
                        this.getModel().setValue("tracknumber", orderEntryDym.get("tracknumber"), entryIndex);
                        this.getModel().setValue("project", orderEntryDym.get("project"), entryIndex);
                        this.getModel().setValue("productline", orderEntryDym.get("productline"), entryIndex);
                    }
                }
            }
            
        }

    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        if (StringUtils.equals(KEY_MANUBILL, arg0.getFieldName())) {
            Object manubillid = this.getModel().getValue(KEY_MANUBILLID, arg0.getRowIndex());
            if (manubillid != null) {
                final BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(ENTITYID_MANUFACTUREBILL);
                showParameter.setPkId(manubillid);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control sourceField = (Control)evt.getSource();
        // Only the manubill control is handled; its key becomes the callback action id in
        // showBillList.
        if (StringUtils.equals(sourceField.getKey(), KEY_MANUBILL)) {
            showBillList(sourceField.getKey());
        }
    }
    
    
    /**
     * 打开生产工单列表
     * 
     * @param sourcekey
     */
    private void showBillList(String sourcekey) {

        if (!StringUtils.isEmpty(sourcekey)) {
            List<QFilter> qFilters = new ArrayList<>();
            // 数据规则：生产工单单据已审核，分录产品类型为主产品，计划状态已下达，业务状态正常，生产事务类型.允许组件清单外领退料=是
            qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
            qFilters.add(
                    new QFilter("transactiontype.isoffreqallowed", QCP.equals, Boolean.TRUE));// 是否组件清单外领退料
            qFilters.add(new QFilter("treeentryentity.planstatus", QCP.in,
                    new Object[] {"C"}));
            qFilters.add(new QFilter("treeentryentity.bizstatus", QCP.equals, "A"));//业务状态正常
            qFilters.add(
                    new QFilter("treeentryentity.producttype", QCP.equals, "C"));//主产品
            
            
            final EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
            // Without a selected entry row the list is not opened, because the productline filter
            // and the later fill both need a target row.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            final int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject productline = 
                    (DynamicObject) getModel().getValue("productline", rowIndex);
            if (productline != null) {
                qFilters.add(new QFilter("treeentryentity.productline", "=", productline.getPkValue()));
            }
            
            //组织
            QFilter orgFilter = null;
            DynamicObject org = (DynamicObject)getModel().getValue(KEY_BIZORG);
            if (org != null) {
                orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
            } else {
                orgFilter = new QFilter("org", QCP.equals, 0L);
            }
            qFilters.add(orgFilter);
            //生产部门
            DynamicObject bizdept = (DynamicObject)getModel().getValue("bizdept");
            if (null != bizdept) {
                // The department filter accepts producedept values of either 0L or the header
                // department's id.
                Set<Long> bizdeptIds = new HashSet<>(16);
                bizdeptIds.add(0L);
                bizdeptIds.add(bizdept.getLong("id"));
                QFilter bizdeptFilter =
                        new QFilter("treeentryentity.producedept", QCP.in, bizdeptIds);
                qFilters.add(bizdeptFilter);
            }
            //生产工单
            final ListShowParameter showParameter = ShowFormHelper.createShowListForm(
                    MdcApplyBillUtils.getEntityName("productiondomain", getModel(), 0), false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }
    

    /**
     * 设置是否返工
     * @param billEntry
     */
    private void setIsRework(DynamicObject billEntry) {
        // Uses the same rework check as setReWorkByDynamicObject, but writes isrework through the
        // model at row seq - 1. The grid therefore shows the value, and change events fire for it.
        if (null != billEntry) {

            boolean existsFlag = false;
            DynamicObject invMaterial = billEntry.getDynamicObject("material");
            if (null != invMaterial) {
                DynamicObject master = invMaterial.getDynamicObject("masterid");

                long masterid = master.getLong("id");
                long orderEntryId = billEntry.getLong("manuentryid");
                if (masterid != 0 && orderEntryId != 0) {
                    QFilter qFilter = new QFilter("treeentryentity.material.masterid", "=", masterid);
                    qFilter.and("treeentryentity.id", "=", orderEntryId);
                    existsFlag = QueryServiceHelper.exists("pom_mftorder", qFilter.toArray());
                }
            }
            this.getModel().setValue("isrework", existsFlag, billEntry.getInt("seq") - 1);
        }
    }
    
    @Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if ("true".equals(getPageCache().get("isIgnoreChangeEntryIsAdd"))) {
		    return;
	    }
		if (KEY_ENTRY.equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			//是否新增行 的逻辑：无源单关联的新增行的is_add=1
			for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
			    // The entry is read by the added row's index so that its link rows can be checked.
			    DynamicObject entry = getModel().getEntryEntity(KEY_ENTRY).get(rowIndex);
			    DynamicObjectCollection linkColl = entry.getDynamicObjectCollection("billentry_lk");
			    if (linkColl == null || linkColl.size() == 0) {
			        getModel().setValue("isadd", "1", rowIndex);
			    }
			}
		}
	}
}
