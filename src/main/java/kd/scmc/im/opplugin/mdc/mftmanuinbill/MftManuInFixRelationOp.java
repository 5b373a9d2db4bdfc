/*
 * Operation plugin for the manufacturing in-bill that, on the "fixrelation" operation, turns
 * hand-added in-bill rows into new entries on their production orders and then links those rows to
 * the new entries. Inside the transaction, beginOperationTransaction picks the rows, and
 * writeBackMftOrder clones the matching order entry once per row, fills the clone through
 * insertEntryData, writes the new entry id and sequence back onto the in-bill row, and saves the
 * orders. After the transaction, updateFixLink builds the row link for those rows and, for
 * production domain "A", saves a change-log record built from the order entry. The production
 * domain of the first bill picks the order entity for the whole batch.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.consts.XMftOrderChangeLogConsts;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.MftRowLinkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hooks run in the platform's operation order: property preparation, the in-transaction step that
 * edits orders, then the after-transaction step that links rows and runs the charge-off
 * calculation.
 */
public class MftManuInFixRelationOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftManuInFixRelationOp.class);

    /**
     * Declares every header and billentry property the later hooks read or write, so the loaded
     * data entities carry them. A key missing here leaves that property absent when the hooks use
     * it.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("auditor");
        // Order bill number, order id, order row sequence and order entry id. writeBackMftOrder
        // groups rows by manuentryid and overwrites manuentry and manuentryid with the new order
        // entry's sequence and id.
        e.getFieldKeys().add("billentry.manubill");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentry");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("billentry.qualitystatus");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.receivalqty");
        e.getFieldKeys().add("billentry.receivedqty");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");

        // Source and main-bill entry fields are overwritten by writeBackMftOrder with the same new
        // order entry id and sequence it writes into manuentryid and manuentry.
        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");
        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");

        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");
        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");
        e.getFieldKeys().add("productionorg");

        // The entry id is read by dealXMftOrderChangeLog as the log's in-bill entry id. isadd
        // marks hand-added rows, and materialmasterid keys the lookup of production unit data.
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.materialmasterid");

        e.getFieldKeys().add("billentry.baseunit"); // 基本单位（bos)
        e.getFieldKeys().add("billentry.workshopid"); // 车间

        e.getFieldKeys().add("billentry.auxpty"); // 辅助属性
        e.getFieldKeys().add("billentry.lotnumber"); // 批号
        e.getFieldKeys().add("billentry.unit2nd"); // 辅助单位
        e.getFieldKeys().add("billentry.tracknumber"); // 跟踪号

        e.getFieldKeys().add("billentry.configuredcode"); // 配置
        e.getFieldKeys().add("billentry.qtyunit2nd"); // 辅助数量
        e.getFieldKeys().add("billentry.pid"); // 父行ID

        // Link rows are loaded so updateFixLink can skip rows that already have a link.
        e.getFieldKeys().add("billentry.billentry_lk"); // 关联关系
        e.getFieldKeys().add("billentry.materialname"); // 物料名称

        e.getFieldKeys().add("billentry.producedept"); // 生产部门

        // 行序
        e.getFieldKeys().add("billentry.seq");
        // 生产域变量
        e.getFieldKeys().add("productiondomain");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
    	e.getDataEntities();
    }

    /**
     * Runs inside the operation transaction, so a failed order save thrown from writeBackMftOrder
     * aborts the whole operation. Only the "fixrelation" key does anything here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();

        // Default domain when no entities arrive. Otherwise the first bill's domain is used for
        // every bill in the batch.
        String productiondomain = "A";

        if (dataArray != null && dataArray.length > 0) {
            productiondomain = dataArray[0].getString("productiondomain");
        }

        // 收集需要生成联副产品的行
        if ("fixrelation".equals(e.getOperationKey())) {
            List<DynamicObject> writeBackList = new ArrayList<>();

            for (DynamicObject manuInBill : dataArray) {
                // Only manufacturing in-bills are scanned. Other entity types in the batch
                // contribute no rows.
                if ("im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
                    DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");

                    for (DynamicObject eColRow : entryCol) {
                        Boolean isadd = eColRow.getBoolean("isadd"); // 手工新增行
                        String manuentry = eColRow.getString("manuentry");
                        String producttype = eColRow.getString("producttype");

                        // Picks rows that were added by hand, whose producttype is not "C", and
                        // that have no order row sequence yet. Once writeBackMftOrder fills
                        // manuentry, the row no longer matches, so a rerun does not clone it
                        // again.
                        if (isadd && !"C".equals(producttype) && StringUtils.isEmpty(manuentry)) {
                            writeBackList.add(eColRow);
                        }
                    }
                }
            }

            // 联、副产品回写到制造订单
            if (!writeBackList.isEmpty()) {
                // The same row objects are edited in place by writeBackMftOrder, which sets their
                // order entry id and sequence.
                writeBackMftOrder(writeBackList, productiondomain);
            }

        }
    }

    /**
     * Runs after the transaction. Row linking happens only for "fixrelation" on in-bills. The
     * charge-off calculation that follows runs for every operation key this plugin is attached to.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        String operationKey = e.getOperationKey();

        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // The entity name is taken from the first selected row alone and decides whether linking
        // runs for the whole batch.
        String name = selectedRows.get(0).getDataEntity().getDataEntityType().getName();

        DynamicObject[] dataEntities2 = e.getDataEntities();
        String productiondomain = "A";

        if (dataEntities2 != null && dataEntities2.length > 0) {
            productiondomain = dataEntities2[0].getString("productiondomain");
        }

        // 更新单据体的联副产品关联行
        if ("fixrelation".equals(operationKey) && "im_mdc_mftmanuinbill".equals(name)) {
            // Links rows whose manuentry was filled by writeBackMftOrder during the transaction.
            updateFixLink(dataEntities2, productiondomain);
        }
        
        // 联、副产品冲销计算
        MftOrderChargeAgainstUtils.calMftChargeAgainst(operationKey, selectedRows, productiondomain);
    }

    /**
     * 更新单据体的联副产品关联行
     */
    private void updateFixLink(DynamicObject[] dataEntities2, String productiondomain) {
        // Bills are handled one at a time. Each bill's primary key is passed to the link helper as
        // the target bill id.
        for (DynamicObject dataEntity : dataEntities2) {
            Object billPkId = dataEntity.getPkValue();

            Boolean ischargeoff = dataEntity.getBoolean("ischargeoff"); // 是否冲销

            // Charge-off bills are skipped entirely: no link and no change log.
            if (!ischargeoff) {
                // 单据体行
                DynamicObjectCollection billentryCollection = dataEntity.getDynamicObjectCollection("billentry");

                for (DynamicObject row : billentryCollection) {
                    Boolean isadd = row.getBoolean("isadd");
                    DynamicObjectCollection linkRows = row.getDynamicObjectCollection("billentry_lk");

                    // Only hand-added rows with an empty billentry_lk and an order row sequence are
                    // handled. Rows already linked are left alone, so a rerun adds no second link or
                    // second log.
                    if (!isadd || !linkRows.isEmpty() || StringUtils.isEmpty(row.getString("manuentry"))) {
                        continue;
                    }
                    // 来源于制造订单，更新行关联
                    fixRowLink(row, billPkId, productiondomain);

                    // 写制造订单变更日志表
                    if ("A".equalsIgnoreCase(productiondomain)) {
                        // The log is written per linked row and only for domain "A"
                        // (case-insensitive). Other domains get the link without a log.
                        insertXmftOrderLog(row, dataEntity);
                    }

                }
            }
        }
    }

    /**
     * 单据体联副产品 关联 生产订单分录行
     */
    private void fixRowLink(DynamicObject xBillNew, Object billPkId, String productiondomain) {

        // Link parameters: the target is this in-bill's billentry, and the source is the order
        // entity for the domain with its treeentryentity, matched through the row's manuentry
        // sequence.
        final String targetEntityNumber = "im_mdc_mftmanuinbill";
        final String targetEntryKey = "billentry";
        final String srcBillTypeFld = GetEntityNameHelper.getOrderEntityName(productiondomain);
        final String srcEntryFld = "treeentryentity";
        final String srcRowSeqFld = "manuentry";

        String manubill = xBillNew.getString("manubill");
        Object targetBillId = billPkId;
        String srcBillNo = manubill;

        // Only the bill id and the row's order bill number reach the helper. The row itself is not
        // passed, so the helper works from the bill and order numbers plus the sequence field
        // named here.
        MftRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld,
                targetBillId, srcBillNo);
    }

    /**
     * 联副产品回写到生产订单
     */
    public void writeBackMftOrder(List<DynamicObject> wBackList, String productiondomain) {
        // Groups the selected rows by manuentryid, loads each distinct order, and appends one
        // cloned entry per in-bill row under the order entry whose id matches. Example: an order
        // with 5 entries whose "C" entry id matches two rows gets entries with seq 6 and 7.
        String orderEntityName = GetEntityNameHelper.getOrderEntityName(productiondomain);

        // Order entry id to the in-bill rows that point at it. Several rows on the same order
        // entry each get their own clone.
        Map<Long, List<DynamicObject>> mftEntryMap = new HashMap<>(20);
        Set<Long> manuentryidSet = new HashSet<>(16);
        Set<Long> orderidSet = new HashSet<>(16);
        Set<Long> materailSet = new HashSet<>(16);

        // Also gathers the distinct order ids to load and the distinct materials for one
        // production-unit query.
        for (DynamicObject dym : wBackList) {
            Long manuentryid = dym.getLong("manuentryid");
            if (mftEntryMap.containsKey(manuentryid)) {
                List<DynamicObject> list = mftEntryMap.get(manuentryid);
                list.add(dym);
                mftEntryMap.put(manuentryid, list);
            } else {
                List<DynamicObject> list = new ArrayList<>(8);
                list.add(dym);

                mftEntryMap.put(manuentryid, list);
            }
            // 单据体id
            manuentryidSet.add(dym.getLong("manuentryid"));
            // 生产订单ID
            orderidSet.add(dym.getLong("manubillid"));
            // 主物料
            materailSet.add(MDCDyObjUtil.getDyObjId(dym.get("materialmasterid")));
        }

        // The set is filled once per row, so it is empty only when the list is empty.
        if (!manuentryidSet.isEmpty()) {
            Map<Long, DynamicObject> materialMap = getMaterialInfo(materailSet);
            // 预取分录id
            long[] mftentryIds = getmftOrderIds(orderEntityName);
            // The position in the pre-fetched id block. It carries across orders and is not reset
            // per order, so each new entry gets a distinct id.
            int eindex = 0;
            List<DynamicObject> orderList = new ArrayList<>(10);
            Iterator<Long> iterator = orderidSet.iterator();
            while (iterator.hasNext()) {
                Long next = iterator.next();
                // Each order is loaded in full because the clone copies every entry property
                // before insertEntryData overrides fields.
                DynamicObject mftdym = BusinessDataServiceHelper.loadSingle(next, orderEntityName);
                // An order that no longer exists is skipped, and its rows keep their old values.
                if (mftdym == null) {
                    continue;
                }
                DynamicObjectCollection mentryCol = mftdym.getDynamicObjectCollection("treeentryentity");
                // 单据体最大行号
                int index = mentryCol.size();
                // 遍历本单单据体
                int index2 = mentryCol.size();
                // The bound is the entry count taken before any clone is added, so appended
                // entries are never revisited in this loop.
                for (int i = 0; i < index2; i++) {
                    DynamicObject mentryColRow = mentryCol.get(i);
                    // Only order entries with producttype "C" serve as clone sources. A row whose
                    // manuentryid points at another entry type gets no clone.
                    if ("C".equals(mentryColRow.getString("producttype"))) {
                        Long entryRowid = (Long) mentryColRow.getPkValue();
                        if (mftEntryMap.containsKey(entryRowid)) {
                            List<DynamicObject> list = mftEntryMap.get(entryRowid);
                            for (DynamicObject mbillRow : list) {
                                index = index + 1;
                                // Copies the order entry's properties into a fresh entry. The id,
                                // seq and pid set next replace the copied identity.
                                DynamicObject billEntry = (DynamicObject) OrmUtils.clone(mentryColRow, false, true);
                                // Takes the next id from the pre-fetched block, so the new entry's
                                // id is known before the save and can be written onto the in-bill
                                // row.
                                billEntry.set("id", mftentryIds[eindex]);
                                // The sequence continues after the order's last entry: index
                                // started at the entry count and was incremented just above.
                                billEntry.set("seq", index);
                                // The new entry is placed under the source order entry through
                                // pid.
                                billEntry.set("pid", entryRowid);

                                // 赋值
                                insertEntryData(mentryColRow, billEntry, mbillRow, materialMap, productiondomain);

                                // 写订单分录ID
                                mbillRow.set("srcbillentryid", mftentryIds[eindex]);
                                // 写订单序号
                                mbillRow.set("srcbillentryseq", index);
                                // The in-bill row's source, main and order references all point at
                                // the new entry, which also fills manuentry so updateFixLink will
                                // pick this row up.
                                mbillRow.set("mainbillentryid", mftentryIds[eindex]);
                                mbillRow.set("mainbillentryseq", index);
                                mbillRow.set("manuentryid", mftentryIds[eindex]);
                                mbillRow.set("manuentry", index);
                                mbillRow.set("pid", entryRowid);
                                // Advances to the next pre-fetched id. After 1000 uses, a fresh
                                // block of 1000 is requested and the position resets to 0.
                                eindex = eindex + 1;
                                // 预取的id用完后重新取
                                if (eindex >= 1000) {
                                    eindex = 0;
                                    mftentryIds = getmftOrderIds(orderEntityName);
                                }
                                // Added only after all fields are set. The added entry lies past
                                // index2, so the outer loop does not see it.
                                mentryCol.add(billEntry);
                            }
                        }
                    }
                }

                // Every loaded order is queued for saving, including one where no entry matched.
                orderList.add(mftdym);
            }

            // 保存生产订单
            if (!orderList.isEmpty()) {
                // One save call covers all changed orders.
                OperationResult saveOperate = SaveServiceHelper.saveOperate(orderEntityName,
                        orderList.toArray(new DynamicObject[0]), OperateOption.create());
                // The messages are joined without separators into a single business exception.
                // Thrown inside the transaction, it rolls back the operation.
                if (!saveOperate.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
                    StringBuilder builder = new StringBuilder();
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        builder.append(iOperateInfo.getMessage());
                    }
                    throw new KDBizException(builder.toString());
                }
            }
        }
    }

    /**
     * 获取生产订单单据体所有字段 标识
     */
    public static Set<String> getAllMftOrderEentryFields(String orderName) {
        // Reads the treeentryentity field keys of the given order entity from the metadata cache.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
        EntityType subEntryType = mainType.getAllEntities().get("treeentryentity");

        return subEntryType.getFields().keySet();
    }

    // 给拉下来的联副产品单据行赋值
    // param1 生产订单原分录行
    // param2 新生成的分录
    // param3 完工入库单的联产品行
    // param4 产品sku
    private void insertEntryData(DynamicObject mentryColRow, DynamicObject billEntry, DynamicObject mbillRow,
                                 Map<Long, DynamicObject> materialMap, String productiondomain) {

        // Fills a cloned order entry from the in-bill row. Quantities come from baseqty, converted
        // with the material's production unit, and quality and progress counters start at zero.
        Long materialmasterid = MDCDyObjUtil.getDyObjId(mbillRow.get("materialmasterid"));

        mbillRow.getBigDecimal("receivalqty");

        BigDecimal baseqty = mbillRow.getBigDecimal("baseqty");
        // 基本单位（基本计量单位）
        DynamicObject baseunit = mbillRow.getDynamicObject("baseunit");
        // 辅助入库单位
        DynamicObject unit2nd = mbillRow.getDynamicObject("unit2nd");
        // 辅助入库数量
        BigDecimal qtyunit2nd = BigDecimal.ZERO;

        // Secondary quantity stays zero when the row has no secondary unit. Otherwise baseqty is
        // converted between the base unit and the secondary unit for this material.
        if (unit2nd != null) {
            // 换算错误消息
            final StringBuilder errMsg2 = new StringBuilder();
            qtyunit2nd = UnitConvertHelper.calculateNewQty( // 数量
                    baseqty, // 原始单位ID
                    (Long) unit2nd.getPkValue(), // 目标单位ID
                    (Long) baseunit.getPkValue(), // 物料ID
                    materialmasterid, errMsg2);
        }
        // 辅助属性
        DynamicObject auxpty = mbillRow.getDynamicObject("auxpty");
        //批号
        String lotnumber = mbillRow.getString("lotnumber");
        // 仓库
        DynamicObject warehouse = mbillRow.getDynamicObject("warehouse");
        // 仓位
        DynamicObject location = mbillRow.getDynamicObject("location");
        // 配置
        DynamicObject configuredcode = mbillRow.getDynamicObject("configuredcode");
        // 跟踪号
        DynamicObject tracknumber = mbillRow.getDynamicObject("tracknumber");
        // 质量状态
        mbillRow.getString("qualitystatus");

        // Production unit data comes from getMaterialInfo, keyed by the row's material master id.
        DynamicObject mftMaterial = materialMap.get(materialmasterid);
        //生产单位
        DynamicObject mftunit = mftMaterial.getDynamicObject("mftunit");
        // 获取物料ID
        DynamicObject masterid = mftMaterial.getDynamicObject("masterid");

        // Gets the production quantity by converting baseqty between the base unit and the
        // material's production unit. The result feeds both qty and planqty.
        StringBuilder errMsg = new StringBuilder();
        // 数量转换
        BigDecimal qty = UnitConvertHelper.calculateNewQty( // 数量
                baseqty, // 原始单位ID
                (Long) mftunit.getPkValue(), // 目标单位ID
                (Long) baseunit.getPkValue(), // 物料ID
                materialmasterid, errMsg);
        // 质检合格数量
        BigDecimal quainwaqty = BigDecimal.ZERO;
        // 待检数量
        BigDecimal waitcheckqty = BigDecimal.ZERO;
        // 不良品数量
        BigDecimal unquainwaqty = BigDecimal.ZERO;
        // 报废数量
        BigDecimal scrinwaqty = BigDecimal.ZERO;

        getAllMftOrderEentryFields(GetEntityNameHelper.getOrderEntityName(productiondomain));
        // producttype comes from the in-bill row, so the clone takes the row's type rather than
        // the "C" of the entry it was copied from.
        billEntry.set("producttype", mbillRow.getString("producttype"));
        // 物料id
        billEntry.set("materielmasterid", masterid);
        // 物料细单
        billEntry.set("material", mftMaterial);
        // 合格量
        billEntry.set("quainwaqty", quainwaqty);
        // 不合格量
        billEntry.set("unquainwaqty", unquainwaqty);
        // 报废入库数量
        billEntry.set("scrinwaqty", scrinwaqty);
        // 待检入库数量
        billEntry.set("waitcheckqty", waitcheckqty);
        // 本次入库数量
        billEntry.set("stockqty", BigDecimal.ZERO);
        // 产量
        billEntry.set("qty", qty);
        // 生产单位
        billEntry.set("unit", mftunit);// 生产数量的单位
        // 执行过程中是否需要输入投产数
        billEntry.set("iscontrolqty", Boolean.FALSE);
        // 收益率
        billEntry.set("yieldrate", 1);
        // 入库上限
        billEntry.set("rcvinhighlimit", 0);
        // 入库下限
        billEntry.set("rcvinlowlimit", 0);
        // 越限补货比例
        billEntry.set("repmaxrate", 0);
        // 越限缺失比例
        billEntry.set("repminrate", 0);
        // 越限缺失数量
        billEntry.set("repminqty", baseqty);
        // 越限补货数量
        billEntry.set("repmaxqty", baseqty);
        // 计划基本数量
        billEntry.set("planbaseqty", baseqty);
        // 计划产量
        billEntry.set("planqty", qty);
        // 预估报废数量
        billEntry.set("estscrapqty", BigDecimal.ZERO);
        // 基本单位，以下三个字段属于值拷贝
        billEntry.set("baseunit", baseunit);
        // Base quantity and both inbound limits equal the in-bill base quantity, so the new
        // entry's range is exactly what was received.
        billEntry.set("baseqty", baseqty);
        billEntry.set("inwarmax", baseqty);
        billEntry.set("inwarmin", baseqty);

        // 辅助单位
        billEntry.set("auxptyunit", unit2nd);
        // 辅助数量
        billEntry.set("auxptyqty", qtyunit2nd);
        // 批号
        billEntry.set("batchno", lotnumber);
        // 辅助属性
        billEntry.set("auxproperty", auxpty);
        // 仓库
        billEntry.set("warehouse", warehouse);
        // 仓位
        billEntry.set("location", location);
        // 跟踪号
        billEntry.set("tracknumber", tracknumber);
        // 配置
        billEntry.set("configuredcode", configuredcode);

        // 是否入账数量
        billEntry.set("isconreportqty", Boolean.FALSE);
        // 是否需要质检
        billEntry.set("isinspection", Boolean.FALSE);
        // 清空默认值的
        billEntry.set("manuversion", null); // 版本
        // These were copied from the source entry by the clone and are cleared so the new entry
        // carries none of them.
        billEntry.set("bomid", null); // bom
        billEntry.set("ecnversion", null); // 变更版本
        billEntry.set("processroute", null);// 工艺路线
        billEntry.set("routereplace", null);// 工艺路线替代
        // 备料对数
        Integer zero = 0;
        // Progress counters start at zero for the new entry.
        billEntry.set("pickingpairs", zero);

        // 已报工数量
        billEntry.set("rptqty", zero);
        // 返工数量
        billEntry.set("reworkqty", zero);

        billEntry.set("mtlcostqty", zero);
        billEntry.set("reworkqty", zero);
        // 工废数量
        billEntry.set("workwasteqty", zero);
        // 报废数量
        billEntry.set("scrapqty", zero);

        // 来源单据类型(单据类型)
        billEntry.set("sourcebilltype", null);
        // 来源单据
        billEntry.set("sourcebillnumber", null);
        // 来源单据行
        billEntry.set("sourceentryseq", null);

    }

    /**
     * Reserves 1000 long ids for the order entity in one call. writeBackMftOrder uses them in
     * order and asks again when they run out.
     */
    private long[] getmftOrderIds(String orderEntityName) {
        ORM orm = ORM.create();

        return orm.genLongIds(orderEntityName, 1000);
    }

    // 获取bd_materialmftinfo的生产单位
    private Map<Long, DynamicObject> getMaterialInfo(Set<Long> materailSet) {
        // Returns production info keyed by material master id. If two records share a master, the
        // later one loaded wins.
        Map<Long, DynamicObject> resultMap = new HashMap<>(20);

        // Filters production info by master material id, over the set gathered from the rows.
        QFilter qFilter2 = new QFilter("masterid.id", "in", materailSet);
        String qmftsql = "id,masterid,mftunit";
        DynamicObject[] mftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo", qmftsql,
                new QFilter[]{qFilter2});

        for (DynamicObject infodym : mftinfo) {
            DynamicObject masterid = infodym.getDynamicObject("masterid");
            // The map key is the master material's primary key, matching the materialmasterid read
            // from in-bill rows.
            resultMap.put((Long) masterid.getPkValue(), infodym);
        }

        return resultMap;

    }

    /**
     * Creates one change-log record for a linked row, fills it through dealXMftOrderChangeLog and
     * saves it right away, outside the order save.
     */
    private DynamicObject insertXmftOrderLog(DynamicObject row, DynamicObject manuBill) {
        // 新增目标单据变更日志表
        DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");
        // 构造业务字段
        dealXMftOrderChangeLog(xmftOrderlog, manuBill, row);
        // Saved per row, so a bill with three linked rows produces three log records.
        SaveServiceHelper.save(new DynamicObject[]{xmftOrderlog});
        return xmftOrderlog;
    }


    /**
     * 构造生产订单变更日志业务逻辑赋值
     *
     * @param xmftOrderlog 变更日志
     * @param manubill     当前单据头
     * @param row          当前单据行
     */
    private void dealXMftOrderChangeLog(DynamicObject xmftOrderlog, DynamicObject manubill, DynamicObject row) {
        // Header values: fixed status and type codes, the in-bill's id, number, book date,
        // production org and auditor, and the order bill and entry the row points at.
        xmftOrderlog.set("changestatus", "B");
        xmftOrderlog.set("changetype", "A");
        xmftOrderlog.set("xbillid", manubill.getPkValue());
        xmftOrderlog.set("xbillno", manubill.get("billno"));
        xmftOrderlog.set("biztime", manubill.get("bookdate"));
        xmftOrderlog.set("xreason", ResManager
                .loadKDString("完工入库手工新增联副产品行", "MftManuInFixRelationOp_0", "scmc-mm-mdc"));
        xmftOrderlog.set("org", manubill.get("productionorg"));
        xmftOrderlog.set("srcbillid", row.get("manubillid"));
        xmftOrderlog.set("srcbillno", row.get("manubill"));
        xmftOrderlog.set("srcbillentryid", row.get("manuentryid"));
        xmftOrderlog.set("srcbillentryseq", row.get("manuentry"));
        xmftOrderlog.set("xbillentryid", row.getPkValue());
        xmftOrderlog.set("xbillentryseq", row.get("seq"));
        xmftOrderlog.set("creator", manubill.get("auditor"));
        // Order header and entry fields, plus unit precision and rounding settings for formatting
        // quantities, for the one order entry named by the row's manuentryid.
        String selectFields = String.join(",", "id", // 订单主键
                "billno", // 订单编号
                "billstatus", // 订单状态
                "treeentryentity.id", // 订单分录id
                "treeentryentity.seq", // 订单分录序号idx
                "treeentryentity.producttype",// 订单分录产品类型
                "treeentryentity.material",// 订单分录物料
                "treeentryentity.iscontrolqty",// 订单分录是否需要控制产量/投产数量
                "treeentryentity.baseqty",// 订单分录基本数量
                "treeentryentity.inwarmin",// 订单分录入库下限数量
                "treeentryentity.planendtime",// 订单分录计划入库日期
                "treeentryentity.rcvinhighlimit",// 订单分录上限
                "treeentryentity.rcvinlowlimit",// 订单分录下限
                "treeentryentity.transmittime",// 订单分录发出时间
                "transactiontype",// 订单业务类型
                "treeentryentity.qty", // 订单分录产量
                "treeentryentity.planpreparetime", // 订单分录计划备料时间
                "treeentryentity.planbegintime", // 订单分录计划开工时间
                "treeentryentity.batchno", // 订单分录批号
                "treeentryentity.inwardept.name", // 订单分录入库部门
                "treeentryentity.warehouse.name", // 订单分录仓库
                "treeentryentity.location.name", // 订单分录仓位
                "treeentryentity.unit.precision", // 订单分录生产单位小数位数
                "treeentryentity.baseunit.precision", // 订单分录基本小数位数
                "treeentryentity.baseunit.precisionaccount", // 订单分录基本单位精度
                "treeentryentity.unit.precisionaccount" // 订单分录生产单位精度
        );
        // Matches the order entry by the id that writeBackMftOrder wrote into manuentryid, so the
        // log describes the newly added entry.
        QFilter qFilter = new QFilter("treeentryentity.id", "=", (Long) row.get("manuentryid"));
        Map<String, Object> map = new HashMap<>(64);

        // Localized text for "none" and "yes", used when a name or batch number is missing and for
        // the control flag.
        String nullName = ResManager.loadKDString("无", "MftManuInFixRelationOp_1", "scmc-mm-mdc");
        String isControl = ResManager.loadKDString("是", "MftManuInFixRelationOp_2", "scmc-mm-mdc");
        // The query entity is fixed here rather than taken from the domain. The caller runs this
        // only for domain "A".
        String fyinbill = "pom_mftorder";
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntry", fyinbill, selectFields,
                new QFilter[]{qFilter}, "");
        // try-with-resources closes the dataset after it is read.
        try (DataSet dataSet1 = dataSet) {
            while (dataSet1.hasNext()) {
                Row mftRow = dataSet1.next();
                // 订单单据体的基本数量精度
                int basePrecision = mftRow.getInteger("treeentryentity.baseunit.precision");
                // Precision and rounding setting for the production unit. The base-unit pair above
                // is used the same way for baseqty.
                int precision = mftRow.getInteger("treeentryentity.unit.precision");
                String basePrecisionaccount = mftRow.getString("treeentryentity.baseunit.precisionaccount");
                String precisionaccount = mftRow.getString("treeentryentity.unit.precisionaccount");
                map.put("id", mftRow.getLong("id"));
                map.put("billno", mftRow.getString("billno"));
                map.put("billstatus", mftRow.getString("billstatus"));
                map.put("treeentryentity.id", mftRow.getLong("treeentryentity.id"));
                map.put("treeentryentity.seq", mftRow.getString("treeentryentity.seq"));
                map.put("treeentryentity.producttype", mftRow.getString("treeentryentity.producttype"));
                map.put("treeentryentity.material", mftRow.getLong("treeentryentity.material"));
                // A zero quantity is stored as the integer 0. Otherwise it is scaled to the unit
                // precision with the rounding mode derived from precisionaccount, then rendered as
                // a plain string. Example: precision 2 turns 3.5 into "3.50".
                map.put("treeentryentity.baseqty",
                        (BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.baseqty")) == 0) ? 0
                                : mftRow.getBigDecimal("treeentryentity.baseqty").setScale(basePrecision,
                                MftReqOutBillUtil.getPrecisionaccount(basePrecisionaccount)).toPlainString());
                map.put("treeentryentity.qty",
                        (BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.qty")) == 0) ? 0
                                : mftRow.getBigDecimal("treeentryentity.qty")
                                .setScale(precision, MftReqOutBillUtil.getPrecisionaccount(precisionaccount))
                                .toPlainString());
                map.put("treeentryentity.planpreparetime", mftRow.getDate("treeentryentity.planpreparetime"));
                map.put("treeentryentity.planbegintime", mftRow.getDate("treeentryentity.planbegintime"));
                map.put("treeentryentity.planendtime", mftRow.getDate("treeentryentity.planendtime"));
                // A missing department, warehouse or location name becomes the localized "none"
                // text.
                map.put("treeentryentity.inwardept.name",
                        (mftRow.getString("treeentryentity.inwardept.name") == null) ? nullName
                                : mftRow.getString("treeentryentity.inwardept.name"));
                map.put("treeentryentity.warehouse.name",
                        (mftRow.getString("treeentryentity.warehouse.name") == null) ? nullName
                                : mftRow.getString("treeentryentity.warehouse.name"));
                map.put("treeentryentity.location.name",
                        (mftRow.getString("treeentryentity.location.name") == null) ? nullName
                                : mftRow.getString("treeentryentity.location.name"));
                // The flag defaults to "yes" and becomes "no" when the entry does not control
                // quantity.
                if (!mftRow.getBoolean("treeentryentity.iscontrolqty")) {
                    isControl = ResManager.loadKDString("否", "MftManuInFixRelationOp_3", "scmc-mm-mdc");
                }
                map.put("treeentryentity.iscontrolqty", isControl);
                map.put("treeentryentity.rcvinhighlimit",
                        (BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinhighlimit")) == 0) ? 0
                                : mftRow.getBigDecimal("treeentryentity.rcvinhighlimit").toPlainString());
                map.put("treeentryentity.rcvinlowlimit",
                        (BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinlowlimit")) == 0) ? 0
                                : mftRow.getBigDecimal("treeentryentity.rcvinlowlimit").toPlainString());
                // A blank batch number also falls back to "none".
                String bacthno = nullName;
                if (!StringUtils.isBlank(mftRow.getString("treeentryentity.batchno"))) {
                    bacthno = mftRow.getString("treeentryentity.batchno");
                }
                map.put("treeentryentity.batchno", bacthno);
            }
        }

        // With no matching order row, the map stays empty and the log is saved without an entry
        // line.
        if (!map.isEmpty()) {
            DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
            DynamicObject addNew = entryentity.addNew();
            // The mapping goes from log column to order field key. Each value is looked up in the
            // map just built, and an unmatched key yields null.
            Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
            for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
                String xMftOrderChangeLogColName = m.getKey();
                String orderName = m.getValue();
                addNew.set(xMftOrderChangeLogColName, map.get(orderName));
            }
        }
    }


}
