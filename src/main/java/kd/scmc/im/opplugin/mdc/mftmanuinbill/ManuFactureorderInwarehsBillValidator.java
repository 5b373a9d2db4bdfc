/*
 * Runs before a bill operation and blocks it by adding error messages to the bills being
 * processed. The checks are chosen by the operation key: delete, save/submit, audit or unaudit.
 * validate first gathers each bill's id and the manubillid of every entry, then loads the linked
 * production order rows once through MftReqOutBillUtil.getOrderById. Each entry finds its order
 * row by looking up its manuentryid in that map. For save and submit it also reads the bills
 * already stored, so it can tell a new bill from an update. The per-row checks are split out:
 * qtyValid handles quantity limits on save and delete, getQty with checkAuditData handles audit,
 * and checkUnAuditData with checkUnAuditQty handles unaudit; all of them report through
 * addErrorMessage and the shared dataEntities array.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 入库单校验器
 *
 */
public class ManuFactureorderInwarehsBillValidator extends AbstractValidator {

	/**
	 * Entry point called by the platform for the current batch in dataEntities. Bills are never
	 * rejected by an exception here; each failed rule adds an error message to the bill it
	 * concerns, and the platform stops the operation for that bill.
	 */
	@Override
	public void validate() {
	    // The trace span is closed by try-with-resources, so it ends even when a check throws.
	    try (TraceSpan span = Tracer.create("ManuFactureorderInwarehsBillValidator", "validate")) {
            // The operation key picks the switch branch below. Any key not listed there falls to
            // default, and no check runs.
            String operate = this.getOperateKey();
            // 入库单id
            Set<Long> ids = new HashSet<>(dataEntities.length);
            // 分录，主时间轴id
            Set<Long> manuBillIds = new HashSet<>(16);
            // Header ids and entry manubillids go into sets, so each id is queried only once even
            // when many entries point at the same production order.
            for(ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                ids.add((Long) obj.getLong("id"));
                DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                for(DynamicObject dyObj : col) {
                    // The set of manubillid values is passed to the order query. The result map,
                    // however, is keyed by the ids that entries later look up as manuentryid.
                    manuBillIds.add(dyObj.getLong("manubillid"));
                }
            }
            // 主时间轴
            Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds, GetEntityNameHelper.getOrderEntityName(dataEntities));
            // 获取入库、退货通知单单据id
            Map<Long, Map<String, Object>> mftmanuinbill = null;
            // These maps stay null unless the operation is a save or a submit; checkExists treats
            // null as "not stored".
            Map<Long, Map<String, Object>> mftreturnbill = null;
            // The stored-bill lookup is needed only where a bill can be new or already saved,
            // which decides how qtyValid counts quantities.
            if ("save".equalsIgnoreCase(operate) ||
                    "submit".equalsIgnoreCase(operate) ||
                    "submitandnew".equalsIgnoreCase(operate)) {
                // Both forms are queried with the same header ids. A bill found in either map
                // already exists in the database.
                mftmanuinbill = this.getDataEntityById(ids, "im_mdc_mftmanuinbill");
                mftreturnbill = this.getDataEntityById(ids, "im_mdc_mftreturnbill");
            }

            // The switch compares exact strings, while the preload above ignores case.
            switch(operate) {
                // Delete only checks return bills that are not charge-off bills. With the "delete"
                // key, qtyValid leaves each row's quantity at zero, so a row is flagged only when
                // its order's inwarmax is below zero (for example inwarmax -1, since 0 > -1).
                case "delete" :
                    for(ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                        DynamicObject invObj = obj.getDynamicObject("invscheme");
                        boolean ischargeoff = obj.getBoolean("ischargeoff");
                        // ischargeoff is read per bill. Charge-off bills and bills of other entity
                        // types skip the delete check entirely.
                        if(!ischargeoff
                                && "im_mdc_mftreturnbill".equals(obj.getDataEntityType().getName())) {
                            this.qtyValid(col, "delete", dataEntity, orderById);
                        }
                    }
                    break;
                case "save" :
                case "submit" :
                case "submitandnew" :
                    // im_mdc_mftmanuinbill
                    for(ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        // Without an inventory scheme the bill gets one error, and its quantity
                        // and required-field checks are skipped.
                        if(obj.getDynamicObject("invscheme") == null) {
                            String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过。", "ManuFactureorderInwarehsBillValidator_70", "scmc-mm-mdc", new Object[0]);
                            addErrorMessage(dataEntity, msg);
                            continue;
                        }
                        DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                        DynamicObject invObj = obj.getDynamicObject("invscheme");
                        boolean ischargeoff = obj.getBoolean("ischargeoff");
                        // An already stored bill is checked in "update" mode, so only rows with id
                        // 0 (rows added since the last save) count against the limit. A new bill
                        // is checked in "save" mode, where every row counts.
                        if(this.checkExists(obj.getPkValue(), mftmanuinbill)
                                || this.checkExists(obj.getPkValue(), mftreturnbill)) {
                            this.qtyValid(col, "update", dataEntity, orderById);
                        } else {
                            this.qtyValid(col, "save", dataEntity, orderById);
                        }
                        // 分录生产工单字段必录校验
                        for(int j = 0; j < col.size(); j++) {
                            // isNull treats a blank or whitespace-only order number as missing.
                            // The message uses j + 1 so the row number starts at 1.
                            if(isNull(col.get(j).getString("manubill"))) {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("请填写第%s行分录生产工单。", "ManuFactureorderInwarehsBillValidator_71", "scmc-mm-mdc", new Object[0]), j + 1));
                            }
                        }
                    }
                    break;
                // Audit checks each entry against its production order row: the order must exist
                // and be audited, its plan and business status must allow inbound, and the signed
                // quantity must stay within bounds.
                case "audit" :
                    // Transceiver types are cached for this call by id, so bills sharing an
                    // inventory scheme type trigger only one load.
                    Map<Long, DynamicObject> transceivertypeMap = new HashMap<>(16);
                    for(int i = 0; i < this.dataEntities.length; i++) {
                        DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                        // Virtual bills pass audit with no checks at all.
                        if(dataEntity.getBoolean("isvirtualbill")){
                            // 虚拟单据无需校验
                            continue;
                        }
                        // A missing inventory scheme stops the checks for this bill with a single
                        // error.
                        if(dataEntity.getDynamicObject("invscheme") == null) {
                            String msg = ResManager.loadKDString("请选择库存事务,以确保审核通过。", "ManuFactureorderInwarehsBillValidator_70", "scmc-mm-mdc", new Object[0]);
                            addErrorMessage(this.dataEntities[i], msg);
                            continue;
                        }
                        DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                        DynamicObject transceivertype = invscheme.getDynamicObject("transceivertype");
                        // The id comes from the scheme's reference; the full record with
                        // transceiver and bizdirection is then taken from the cache map or loaded.
                        Long transceivertypeId = transceivertype.getLong("id");
                        if(transceivertypeMap.containsKey(transceivertypeId)) {
                            transceivertype = transceivertypeMap.get(transceivertypeId);
                        } else {

                            QFilter qf = new QFilter("id", "=", transceivertypeId);
                            // loadSingleFromCache returns null when no record matches the id; the
                            // bill then gets an error and is skipped. A failed load is not put in
                            // the map, so the next bill with the same id tries again.
                            transceivertype = BusinessDataServiceHelper.loadSingleFromCache("bd_transceivertype", "id,transceiver,bizdirection", new QFilter[] {qf});
                            if(transceivertype == null) {
                                String msg = ResManager.loadKDString("库存事务对应的收发类型，请检查数据的正确性。", "ManuFactureorderInwarehsBillValidator_61", "scmc-mm-mdc", new Object[0]);
                                addErrorMessage(this.dataEntities[i], msg);
                                continue;
                            }
                            transceivertypeMap.put(transceivertypeId, transceivertype);
                        }
                        String transceiver = transceivertype.getString("transceiver");
                        String bizdirection = transceivertype.getString("bizdirection");
                        // flag picks the branch in checkAuditData. It becomes false only when
                        // transceiver and bizdirection are "0" and "1" or "1" and "0"; for
                        // example, transceiver "0" with bizdirection "1" gives false and leads to
                        // the branch the code marks as return.
                        boolean flag = true;
                        if("0".equals(transceiver) && "1".equals(bizdirection) ||
                                "1".equals(transceiver) && "0".equals(bizdirection)) {
                            flag = false;
                        }

                        // The charge-off flag, along with the scheme number, decides the sign
                        // getQty gives the row quantity.
                        boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
                        // The entry collection is read again on every pass; each row is checked on
                        // its own, and one bill can collect many errors.
                        for(int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                            boolean isExist = false;
                            DynamicObject entryObj = dataEntity.getDynamicObjectCollection("billentry").get(j);
                            String productType = entryObj.getString("producttype");
                            // A row with no order id gets an error and none of the other checks.
                            if(0L == entryObj.getLong("manubillid")) {
                                addErrorMessage(this.dataEntities[i], String.format(
                                        ResManager.loadKDString("第%s行分录生产工单为空，审核失败。", "ManuFactureorderInwarehsBillValidator_72", "scmc-mm-mdc", new Object[0]), j + 1));
                                continue;
                            }
                            // The lookup uses manuentryid, not manubillid, because the order map
                            // is keyed by the order row.
                            Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
                            if(null == manuBill) {
                                String msg = String.format(ResManager.loadKDString("第%s行分录生产工单不存在，审核失败。", "ManuFactureorderInwarehsBillValidator_73", "scmc-mm-mdc", new Object[0]), j + 1);
                                addErrorMessage(this.dataEntities[i], msg);
                            } else if(manuBill != null && !"C".equals(manuBill.get("billstatus"))) {
                                String msg = String.format(ResManager.loadKDString("第%s行分录生产工单非审核状态，审核失败。", "ManuFactureorderInwarehsBillValidator_74", "scmc-mm-mdc", new Object[0]), j + 1);
                                addErrorMessage(this.dataEntities[i], msg);
                            } else {
                                // baseqty here is the signed quantity from getQty, so in
                                // checkAuditData it is added to the order's inbound totals rather
                                // than subtracted.
                                BigDecimal baseqty = getQty(invscheme, entryObj, ischargeoff);
                                // Rows with product type "C" are checked against the order row
                                // without matching type or material.
                                if("C".equals(productType)) {
                                    checkAuditData(baseqty, flag, (Boolean) manuBill.get("treeentryentity.iscontrolqty"), (String) manuBill.get("billno"), entryObj, manuBill, i, j);
                                    isExist = true;
                                } else if(manuBill != null) {
                                    // 产品明细
                                    String manuType = manuBill.get("treeentryentity.producttype") == null ? ""
                                            : manuBill.get("treeentryentity.producttype").toString();
                                    // For other types, the row must match the order row's product
                                    // type and material master id; Object.equals compares the
                                    // master pk with the map value, so their Java types must match
                                    // too.
                                    if(productType.equals(manuType)
                                            && entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue()
                                            .equals(manuBill.get("treeentryentity.materielmasterid"))) {
                                        checkAuditData(baseqty, flag, (Boolean) manuBill.get("treeentryentity.iscontrolqty"), (String) manuBill.get("billno"), entryObj, manuBill, i, j);
                                        isExist = true;
                                    }
                                    // 新增附产品
                                    else if(entryObj.getBoolean("isadd") && manuBill.get("treeentryentity.id").equals(entryObj.getLong("manuentryid"))) {
                                        checkAuditData(baseqty, false, (Boolean) manuBill.get("treeentryentity.iscontrolqty"), (String) manuBill.get("billno"), entryObj, manuBill, i, j);
                                        isExist = true;
                                    }
                                }
                                // 判断物料有效性
                                if(!isExist) {
                                    QFilter filter1 = new QFilter("masterid", "=",
                                            entryObj.getDynamicObject("material").getDynamicObject("masterid").getPkValue());
                                    DynamicObject org = dataEntity.getDynamicObject("productionorg");
                                    // getBaseDataFilter builds the organization-scope filter for
                                    // bd_materialmftinfo, using the production org's pk parsed to
                                    // a long.
                                    QFilter filter2 = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
                                            Long.parseLong(org.getPkValue().toString()));
                                    DynamicObject materialMftInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", "id",
                                            new QFilter[] {filter1, filter2});
                                    if(materialMftInfo == null) {
                                        addErrorMessage(this.dataEntities[i],
                                                String.format(ResManager.loadKDString("请维护物料“%1$s”的生产页签，以保障入库顺利审核。", "ManuFactureorderInwarehsBillValidator_103",
                                                        "scmc-mm-mdc", new Object[0]),
                                                        entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number")));
                                    }
                                }
                            }
                        }

                    }
                    break;
                // Unaudit checks that reversing the bill keeps the order row's inbound totals
                // consistent; return bills also get the upper-limit check.
                case "unaudit" :
                    // The entity key, not each bill's type, decides whether checkUnAuditQty runs;
                    // so all bills in a batch get the same treatment.
                    String entityname = this.getEntityKey();
                    for(int i = 0; i < this.dataEntities.length; i++) {
                        DynamicObject obj = this.dataEntities[i].getDataEntity();
                        for(int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                            DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                            // Rows are again matched by manuentryid against the map built at the
                            // start.
                            Map<String, Object> manuObj = orderById.get(entryObj.getLong("manuentryid"));
                            if(manuObj == null) {
                                String msg = String.format(ResManager.loadKDString("第%s行分录生产工单不存在，反审核失败。", "ManuFactureorderInwarehsBillValidator_76", "scmc-mm-mdc", new Object[0]),
                                        j + 1);
                                addErrorMessage(this.dataEntities[i], msg);
                                // A missing order row ends the checks for the rest of this bill's
                                // rows as well, since the loop breaks rather than continues.
                                break;
                            } else if(!"C".equals(manuObj.get("billstatus"))) {
                                String msg = String.format(ResManager.loadKDString("第%s行分录生产工单非审核状态，反审核失败。", "ManuFactureorderInwarehsBillValidator_77", "scmc-mm-mdc", new Object[0]),
                                        j + 1);
                                // A non-audited order row adds an error, but the quantity checks
                                // below still run for this row.
                                addErrorMessage(this.dataEntities[i], msg);
                            }
                            Long manuEntryId = entryObj.getLong("mainbillentryid");
                            // Rows whose mainbillentryid differs from the order row's id are
                            // skipped, and so are hand-added rows: their order row was made by the
                            // audit with no quantity.
                            if(!manuEntryId.equals(manuObj.get("treeentryentity.id")) || entryObj.getBoolean("isadd")) {
                                continue;
                            }
                            // Status and per-quality-status quantity checks come first;
                            // checkUnAuditQty follows only for return bills.
                            checkUnAuditData((String) manuObj.get("billno"), entryObj, manuObj, i, j);
                            if("im_mdc_mftreturnbill".equals(entityname)) {
                                checkUnAuditQty((String) manuObj.get("billno"), entryObj, manuObj, i, j);
                            }
                            // Every row whose ids match is checked; the loop goes on to the next
                            // row.
                            continue;
                        }
                    }
                    break;
                default :
                    break;
            }
        }
    }
	
	/**
	 * Returns true only when the map is present and holds a non-empty entry for the id.
	 * HashMap.get uses equals, so a key hit needs id to be a Long of the same value.
	 */
	private Boolean checkExists(Object id, Map<Long, Map<String, Object>> data) {
	    return MapUtils.isNotEmpty(data == null ? null : data.get(id));
	}

    /**
     * Reads the header rows whose id is in the given set and whose bill type belongs to the given
     * form. It returns id → {id, billno, billstatus}; ids not found are simply absent.
     */
    private Map<Long, Map<String, Object>> getDataEntityById(Set<Long> ids, String entityName) {
        String algoKey = "queryDataEntityById";
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and(new QFilter("billtype.billformid", "=", entityName));
        // Sized to the id count, since at most one row comes back per id.
        Map<Long, Map<String, Object>> map = new HashMap<>(ids.size());
        // The DataSet is closed by try-with-resources even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, "id,billno,billstatus", new QFilter[] {qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> map1 = new HashMap<>(8);
                map1.put("id", row.getLong("id"));
                map1.put("billno", row.getString("billno"));
                map1.put("billstatus", row.getString("billstatus"));
                // The Long id is the key, which is what checkExists needs for a hit.
                map.put(row.getLong("id"), map1);
            }
        }
        return map;
    }

    /**
	 * 分录数量控制校验
	 */
	private void qtyValid(DynamicObjectCollection entryCol, String operationKey, ExtendedDataEntity dataEntity, Map<Long, Map<String, Object>> orderData) {
		// With no order data at all the method checks nothing. Otherwise each row that is not
		// hand-added and whose mainbillentity equals the order entity name is checked against its
		// order row's inwarmax when the row has quantity control on.
		if (MapUtils.isNotEmpty(orderData)) {
		    for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = entryCol.get(i);
                Boolean isadd = entryObj.getBoolean("isadd");
                // Rows with isadd set, or rows linked to another kind of source bill, are skipped
                // whatever their quantity.
                if(!isadd
                        && GetEntityNameHelper.getOrderEntityName(this.dataEntities).equals(entryObj.getString("mainbillentity"))) {
                    // A row with order id 0 gets an error and no limit check.
                    if(0L == entryObj.getLong("manubillid")) {
                        addErrorMessage(dataEntity, String
                                .format(ResManager.loadKDString("第%s行分录生产工单为空，请检查数据的正确性。", "ManuFactureorderInwarehsBillValidator_78", "scmc-mm-mdc", new Object[0]), i + 1));
                        continue;
                    }
                    // 主时间轴关联数据
                    Map<String, Object> order = orderData.get(entryObj.getLong("manuentryid"));
                    // Rows whose order row was not loaded are passed without any error.
                    if(order != null) {
                        Boolean iscontrolqty = (Boolean) order.get("treeentryentity.iscontrolqty");
                        // The control flag is unboxed here, so the order data must hold a Boolean
                        // for every row that reaches this point.
                        if(iscontrolqty) {
                            BigDecimal inwarmax = (BigDecimal) order.get("treeentryentity.inwarmax");
                            BigDecimal stockqty = BigDecimal.ZERO;
                            // 更新时只取新增分录行的数量
                            if("save".equals(operationKey) || ("update".equals(operationKey) && entryObj.getLong("id") == 0L)) {
                                // Only "save", or "update" on a row not yet stored, takes the row
                                // quantity. Every other case keeps zero.
                                stockqty = entryObj.getBigDecimal("baseqty");
                            }
                            // A negative quantity gives one error. Otherwise the row is compared
                            // with inwarmax on its own, with no summing across rows or earlier
                            // inbound totals: inwarmax 100 with baseqty 120 fails, with 80 it
                            // passes.
                            if(stockqty.compareTo(BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("第%s分录对应的生产工单的下推入库基本数量小于0。", "ManuFactureorderInwarehsBillValidator_51", "scmc-mm-mdc", new Object[0]),
                                        i + 1));
                            } else {
                                if(stockqty.compareTo(inwarmax) > 0) {
                                    addErrorMessage(dataEntity, String.format(ResManager
                                            .loadKDString("第%s分录对应的生产工单：下推入库基本数量>入库上限基本数量。", "ManuFactureorderInwarehsBillValidator_52", "scmc-mm-mdc", new Object[0]),
                                            i + 1));
                                }

                            }
                        }
                    }
                }
		    }
		}
	}

	/**
	 * Returns baseqty with a sign set by the scheme and the charge-off flag; its absolute value
	 * never changes. Without charge-off, a flag-true scheme gives a non-negative result (baseqty
	 * -5 gives 5) and a flag-false one gives a non-positive result (5 gives -5); charge-off swaps
	 * both cases. Zero stays zero.
	 */
	private BigDecimal getQty(DynamicObject invObj, DynamicObject entryObj, boolean ischargeoff) {
        BigDecimal qty = entryObj.getBigDecimal("baseqty");
        // 是否入库
        boolean flag = !"3311".equals(invObj.getString("number")) && !"3321".equals(invObj.getString("number"));
        // Each branch negates only when the sign is the wrong one, so a value that already has the
        // right sign is returned as read.
        if(ischargeoff) {
            if(flag) {
                if(entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0) {
                    qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
                }
            } else {
                if(entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
                    qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
                }
            }
        } else {
            if(flag) {
                if(entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
                    qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
                }
            } else {
                if(entryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) > 0) {
                    qty = BigDecimal.ZERO.subtract(entryObj.getBigDecimal("baseqty"));
                }
            }
        }
        return qty;
    }

	/**
     * 退货单入库数量校验
     */
    private void checkUnAuditQty(String billno, DynamicObject entryObj, Map<String, Object> manuObj, int i, int j) {
        // 入库数量控制
        Boolean iscontrolqty = (Boolean) manuObj.get("treeentryentity.iscontrolqty");
        // With quantity control off there is nothing to check. The flag is unboxed, so it must be
        // present in the order data.
        if(!iscontrolqty) {
            return;
        }
        // 最大入库上限基本数量
        BigDecimal inwarmax = (BigDecimal) manuObj.get("treeentryentity.inwarmax");
        // Only qualified rows, status "A", are checked; all other statuses pass.
        switch(entryObj.getString("qualitystatus")) {
            case "A" :
                // Fails when quainwaqty minus the row quantity exceeds inwarmax: quainwaqty 120,
                // baseqty 10 and inwarmax 100 give 10 > 0, so an error is added.
                if(BigDecimal.ZERO.compareTo(((BigDecimal) manuObj.get("treeentryentity.quainwaqty")).subtract(entryObj.getBigDecimal("baseqty")).subtract(inwarmax)) < 0) {
                    String msg = String.format(
                            ResManager.loadKDString("生产工单“%1$s”第%2$s行合格品入库基本数量加上第%3$s行分录入库数量超过入库上限，反审核失败。", "ManuFactureorderInwarehsBillValidator_104",
                                    "scmc-mm-mdc", new Object[0]),
                            billno, manuObj.get("treeentryentity.seq"), j + 1);
                    addErrorMessage(this.dataEntities[i], msg);
                }
                break;
            default :
                break;
        }
    }

    /**
	 * 反审核校验
	 */
	private void checkUnAuditData(String billno, DynamicObject entryObj, Map<String, Object> manuObj, int i, int j) {
		// 业务状态校验
		if(!"A".equals(manuObj.get("treeentryentity.bizstatus"))) {
			// Any business status other than "A" adds an error, but the quantity check below still
			// runs, so one row can get two errors.
			addErrorMessage(this.dataEntities[i],
					String.format(ResManager.loadKDString("生产工单“%1$s”第%2$s行的业务状态不正常，反审核失败。"
							,"ManuFactureorderInwarehsBillValidator_105", "scmc-mm-mdc", new Object[0]),
							billno, manuObj.get("treeentryentity.seq")));
		}
		// 数量校验
		switch (entryObj.getString("qualitystatus")) {
		// Each quality status subtracts the row quantity from the order row's matching inbound
		// total and fails if the result is negative: quainwaqty 30 with baseqty 50 gives -20.
		// Unknown statuses are not checked.
		case "A":
			// 合格
			if (BigDecimal.ZERO.compareTo(((BigDecimal) manuObj.get("treeentryentity.quainwaqty")).subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
				String msg = String.format(
						ResManager.loadKDString("生产工单“%1$s”第%2$s行合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。","ManuFactureorderInwarehsBillValidator_106", "scmc-mm-mdc",new Object[0]),
						billno, manuObj.get("treeentryentity.seq"), j+1);
				addErrorMessage(this.dataEntities[i], msg);
			}
			break;
		// Same rule, using the unqualified total.
		case "B":
			// 不合格
			if (BigDecimal.ZERO.compareTo(((BigDecimal) manuObj.get("treeentryentity.unquainwaqty"))
					.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
				String msg = String.format(
						ResManager.loadKDString("生产工单“%1$s”第%2$s行不合格品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。"
								,"ManuFactureorderInwarehsBillValidator_107", "scmc-mm-mdc",
								new Object[0]),
						billno, manuObj.get("treeentryentity.seq"), j+1);
				addErrorMessage(this.dataEntities[i], msg);
			}
			break;
		// Same rule, using the waiting-inspection total.
		case "C":
			// 待检品
			if (BigDecimal.ZERO.compareTo(((BigDecimal) manuObj.get("treeentryentity.waitcheckqty"))
					.subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
				String msg = String.format(
						ResManager.loadKDString("生产工单“%1$s”第%2$s行待检品入库数量减去第%3$s行分录入库数量小于0，反审核失败。"
								,"ManuFactureorderInwarehsBillValidator_108", "scmc-mm-mdc",
								new Object[0]),
						billno, manuObj.get("treeentryentity.seq"), j+1);
				addErrorMessage(this.dataEntities[i], msg);
			}
			break;
		// Same rule, using the scrap total.
		case "D":
			// 报废品
			if (BigDecimal.ZERO.compareTo(
					((BigDecimal) manuObj.get("treeentryentity.scrinwaqty")).subtract(entryObj.getBigDecimal("baseqty"))) > 0) {
				String msg = String.format(
						ResManager.loadKDString("生产工单“%1$s”第%2$s行报废品入库基本数量减去第%3$s行分录入库数量小于0，反审核失败。"
								,"ManuFactureorderInwarehsBillValidator_109", "scmc-mm-mdc",
								new Object[0]),
						billno, manuObj.get("treeentryentity.seq"), j+1);
				addErrorMessage(this.dataEntities[i], msg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验审核数据
	 */
	private void checkAuditData(BigDecimal baseqty, boolean flag, boolean isControl, String billno, DynamicObject entryObj, Map<String, Object> manuBill, int i, int j) {

		// 下达状态校验
		if (!"C".equals(manuBill.get("treeentryentity.planstatus"))) {
			// Plan status must be "C"; any other value adds an error. The status checks that
			// follow are independent, so one row can collect several of them.
			addErrorMessage(this.dataEntities[i],
					String.format(
							ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行未下达，无法审核。"
									,"ManuFactureorderInwarehsBillValidator_110", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
		}
		// 业务状态校验
		// 挂起
		if ("B".equals(manuBill.get("treeentryentity.bizstatus"))) {
			// Business statuses "B", "C" and "D" each add their own error; other values pass.
			addErrorMessage(this.dataEntities[i],
					String.format(
							ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已挂起，审核失败。"
									,"ManuFactureorderInwarehsBillValidator_111", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
		}
		// 关闭
		if ("C".equals(manuBill.get("treeentryentity.bizstatus"))) {
			addErrorMessage(this.dataEntities[i],
					String.format(ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已关闭，审核失败。"
							,"ManuFactureorderInwarehsBillValidator_112", "scmc-mm-mdc",
							new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
		}
		// 结案
		if ("D".equals(manuBill.get("treeentryentity.bizstatus"))) {
			addErrorMessage(this.dataEntities[i],
					String.format(ResManager.loadKDString("第%1$s行分录对应生产工单“%2$s”第%3$s行已结案，审核失败。"
							,"ManuFactureorderInwarehsBillValidator_113", "scmc-mm-mdc",
							new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
		}
		// The upper limit is checked only when the order row controls quantity and flag is true.
		// In every other case only the not-below-zero rule applies.
		if (isControl) {
			if (flag) {

				// The same inwarmax caps each quality status, compared with the signed row
				// quantity plus that status's inbound total.
				BigDecimal maxInQty = (BigDecimal) manuBill.get("treeentryentity.inwarmax");
				// 入库
				switch (entryObj.getString("qualitystatus")) {
				// Example: maxInQty 100, quainwaqty 90, baseqty 15 gives 105 > 100, so an error is
				// added; with baseqty 10 it gives exactly 100 and passes.
				case "A":
					// 合格品入库基本数量
					if (maxInQty
							.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.quainwaqty"))) < 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行合格品入库基本数量超出入库上限，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_114",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same cap, using the unqualified total.
				case "B":
					// 不合格品已入库基本数量
					if (maxInQty.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.unquainwaqty"))) < 0) {
						addErrorMessage(this.dataEntities[i], String.format(ResManager
								.loadKDString("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量，超出入库上限，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_115", "scmc-mm-mdc",
										new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same cap, using the waiting-inspection total.
				case "C":
					// 待检品入库基本数量
					if (maxInQty.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.waitcheckqty"))) < 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行待检品入库数量超出入库上限，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_116",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same cap, using the scrap total.
				case "D":
					// 报废品入库基本数量
					if (maxInQty.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.scrinwaqty"))) < 0) {
						addErrorMessage(this.dataEntities[i], String.format(ResManager
								.loadKDString("第%1$s行分录入库数量加上生产工单“%2$s”第%3$s行报废品“入库基本数量”超出入库上限,审核失败。"
										,"ManuFactureorderInwarehsBillValidator_117", "scmc-mm-mdc",
										new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				default:
					break;
				}
			}
			// 退货
			else {
				// Here baseqty is usually negative from getQty, so the sum shows what would
				// remain. Example: baseqty -20 with quainwaqty 15 gives -5, which is below zero
				// and fails.
				switch (entryObj.getString("qualitystatus")) {
				case "A":
					if (BigDecimal.ZERO.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.quainwaqty"))) > 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行合格品入库基本数量小于0，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_118",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same rule, using the unqualified total.
				case "B":
					if (BigDecimal.ZERO.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.unquainwaqty"))) > 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量小于0，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_119",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same rule, using the waiting-inspection total.
				case "C":
					if (BigDecimal.ZERO.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.waitcheckqty"))) > 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行待检品入库数量小于0，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_120",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				// Same rule, using the scrap total.
				case "D":
					if (BigDecimal.ZERO.compareTo(
							baseqty.add((BigDecimal) manuBill.get("treeentryentity.scrinwaqty"))) > 0) {
						addErrorMessage(this.dataEntities[i], String.format(
								ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行报废品入库基本数量小于0，审核失败。"
										,"ManuFactureorderInwarehsBillValidator_121",
										"scmc-mm-mdc", new Object[0]),
								(j + 1), billno, manuBill.get("treeentryentity.seq")));
					}
					break;
				default:
					break;
				}
			}
		} else {
			// 不控制
			switch (entryObj.getString("qualitystatus")) {
			case "A":
				// 合格
				if (BigDecimal.ZERO
						.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.quainwaqty"))) > 0) {
					addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行合格品入库基本数量小于0，审核失败。"
									,"ManuFactureorderInwarehsBillValidator_118", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
				}
				break;
			// Same rule, using the unqualified total.
			case "B":
				// 不合格
				if (BigDecimal.ZERO
						.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.unquainwaqty"))) > 0) {
					addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行不合格品入库基本数量小于0，审核失败。"
									,"ManuFactureorderInwarehsBillValidator_119", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
				}
				break;
			// Same rule, using the waiting-inspection total.
			case "C":
				// 待检品
				if (BigDecimal.ZERO
						.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.waitcheckqty"))) > 0) {
					addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行待检品入库数量小于0，审核失败。"
									,"ManuFactureorderInwarehsBillValidator_120", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
				}
				break;
			// Same rule, using the scrap total.
			case "D":
				if (BigDecimal.ZERO
						.compareTo(baseqty.add((BigDecimal) manuBill.get("treeentryentity.scrinwaqty"))) > 0) {
					addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%1$s行分录入库退回数量加上生产工单“%2$s”第%3$s行报废品入库基本数量小于0，审核失败。"
									,"ManuFactureorderInwarehsBillValidator_121", "scmc-mm-mdc",
									new Object[0]),
							(j + 1), billno, manuBill.get("treeentryentity.seq")));
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 查验是否为null
	 */
	private boolean isNull(Object obj) {
		// A string counts as null when it is empty after trimming, so "  " is null. Any other
		// non-null object is not.
		if(obj instanceof String) {
			return (obj.toString().trim().length() == 0);
		}
		return obj == null;
	}

	/**
	 * 判断是否可以进行反审核
	 * 
	 * @param bill 入库通知单
	 * @return 是否可以反审核
	 */
	@SuppressWarnings("unused")
	private boolean allowUnAudit(final DynamicObject bill) {
		String billno = bill.getString("billno");
		// 拿bill，找生产订单
		DynamicObjectCollection mftproorders = QueryServiceHelper.query("im_mdc_mftproorder", "billno,billentry.srcbillnumber,billentry",
				new QFilter[] {new QFilter("billentry.srcbillnumber", "=", billno)});
		if(!mftproorders.isEmpty()) {
			return false;
		}
		return true;
	}

}
