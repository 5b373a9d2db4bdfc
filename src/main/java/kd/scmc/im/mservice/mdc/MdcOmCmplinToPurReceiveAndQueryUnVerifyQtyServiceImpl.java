/*
 * Reports per-entry unverified quantities for bills of entity im_mdc_omcmplinbill, and pushes
 * selected source entries into target bills through a conversion rule, then saves them.
 * getUnVerifyQty reads the matching entry rows and caps each quantity. After all rows are read, it
 * refuses the call if any of those bills has a row in msmod_wf_sp. omPurOrderBillPush turns a
 * bill-to-entries map into selected rows, resolves the rule with getBotpRule and passes both to
 * doPushStockBill. That method pushes, replaces each target bill's materialentry rows with one
 * clone per supplied parameter map, fills the clones through setEntryProp and getDesQtyConv,
 * saves, and reports the outcome in a map with keys succed, message and data.
 */
package kd.scmc.im.mservice.mdc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.mservice.api.mdc.MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService;

public class MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyServiceImpl implements MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService {
    private static Log log = LogFactory.getLog(MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyServiceImpl.class);

    public MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyServiceImpl() {
    }

    /**
     * Needs "entity" and "entryIdList", the latter a JSON array of entry ids. A null or empty map,
     * either value empty, or an empty list returns an empty map; any entity other than
     * im_mdc_omcmplinbill returns an empty map without querying. Results are keyed by entry id as
     * text, each value holding unverifyqty and unverifybaseqty as plain decimal strings; requested
     * ids with no matching entry get no key.
     */
    public Map<String, Map<String, String>> getUnVerifyQty(Map<String, String> paramMap) throws KDBizException {
        if (paramMap != null && !paramMap.isEmpty()) {
            String entity = paramMap.get("entity");
            String entryIdListStr = paramMap.get("entryIdList");
            if (!StringUtils.isEmpty(entity) && !StringUtils.isEmpty(entryIdListStr)) {
                List<Long> entryIdList = SerializationUtils.fromJsonString(entryIdListStr, List.class);
                if (entryIdList.isEmpty()) {
                    return new HashMap(1);
                } else {
                    Map<String, Map<String, String>> verifyQtyResultMap = new HashMap(entryIdList.size());
                    if ("im_mdc_omcmplinbill".equals(entity)) {
                        // Rows come back one per matching entry, each carrying its bill head id
                        // and model type.
                        QFilter qFilter = new QFilter("billentry.id", "in", entryIdList);
                        Set<Long> billIdSet = new HashSet();
                        String selectFields = "id, modeltype,billentry.id entryId, billentry.remainjoinpriceqty remainjoinpriceqty, billentry.remainjoinpricebaseqty remainjoinpricebaseqty,billentry.unverifyqty unverifyqty, billentry.unverifybaseqty unverifybaseqty";

                        DataSet dataSet = QueryServiceHelper.queryDataSet("getUnVerifyQty", entity, selectFields, qFilter.toArray(), (String)null);
                        Throwable throwable = null;
                        try {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                String modeltype = row.getString("modeltype");
                                Long entryId = row.getLong("entryId");
                                BigDecimal remainjoinpriceqty = row.getBigDecimal("remainjoinpriceqty");
                                BigDecimal remainjoinpricebaseqty = row.getBigDecimal("remainjoinpricebaseqty");
                                BigDecimal unverifyqty = row.getBigDecimal("unverifyqty");
                                BigDecimal unverifybaseqty = row.getBigDecimal("unverifybaseqty");
                                Map<String, String> verifyQty = new HashMap(2);
                                // Model type B returns the remaining price-join quantities as they
                                // are; any other type returns the smaller of remaining and
                                // unverified, for each unit separately. Example: remaining 10 and
                                // unverified 7 give 7; remaining 5 and unverified 7 give 5; equal
                                // values give the remaining one.
                                if ("B".equals(modeltype)) {
                                    verifyQty.put("unverifyqty", remainjoinpriceqty.toPlainString());
                                    verifyQty.put("unverifybaseqty", remainjoinpricebaseqty.toPlainString());
                                } else {
                                    if (remainjoinpriceqty.compareTo(unverifyqty) > 0) {
                                        verifyQty.put("unverifyqty", unverifyqty.toPlainString());
                                    } else {
                                        verifyQty.put("unverifyqty", remainjoinpriceqty.toPlainString());
                                    }

                                    if (remainjoinpricebaseqty.compareTo(unverifybaseqty) > 0) {
                                        verifyQty.put("unverifybaseqty", unverifybaseqty.toPlainString());
                                    } else {
                                        verifyQty.put("unverifybaseqty", remainjoinpricebaseqty.toPlainString());
                                    }
                                }

                                verifyQtyResultMap.put(String.valueOf(entryId), verifyQty);
                                // A set, so a bill with several requested entries is checked only
                                // once below.
                                billIdSet.add(row.getLong("id"));
                            }
                        } catch (Throwable e) {
                            throwable = e;
                            throw e;
                        } finally {
                            if (dataSet != null) {
                                if (throwable != null) {
                                    try {
                                        dataSet.close();
                                    } catch (Throwable closeEx) {
                                        throwable.addSuppressed(closeEx);
                                    }
                                } else {
                                    dataSet.close();
                                }
                            }
                        }

                        // Runs only after every row is read, so when any matched bill appears in
                        // msmod_wf_sp under this entity the computed results are discarded and the
                        // caller gets a KDBizException with the localized message instead.
                        if (!billIdSet.isEmpty()) {
                            QFilter verifyFormQ = new QFilter("verifyform", "=", entity);
                            QFilter verifyBillIdQ = new QFilter("verifybillid", "in", billIdSet);
                            boolean hadVerify = QueryServiceHelper.exists("msmod_wf_sp", verifyFormQ.and(verifyBillIdQ).toArray());
                            if (hadVerify) {
                                String msg = ResManager.loadKDString("单据正在核销", "MdcOmCmplinQueryUnVertiyQtyServiceImpl_0", "scmc-mm-mdc");
                                throw new KDBizException(msg);
                            }
                        }
                    }

                    return verifyQtyResultMap;
                }
            } else {
                return new HashMap(1);
            }
        } else {
            return new HashMap(1);
        }
    }

    /**
     * sourceEntity and targetEntity must be present, since toString is called on them directly;
     * botpNumber is an optional rule id. pushOrderData maps each source bill id to its entry ids,
     * and rowSalOutInfoMap maps a source entry id, as text, to the parameter maps used to split
     * that entry's target rows.
     */
    public Map<String, Object> omPurOrderBillPush(Map<String, Object> paramMap) {
        String sourceEntity = paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        Object botpNumberObj = paramMap.get("botpNumber");
        String ruleId = null;
        if (botpNumberObj != null) {
            ruleId = botpNumberObj.toString();
        }

        Map<Long, Collection<Long>> pushOrderData = (Map)paramMap.get("pushOrderData");
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = (LinkedHashMap)paramMap.get("rowSalOutInfoMap");
        // When no usable rule is found, the push stops with a KDException coded SRMERRORCODE005
        // before anything is pushed.
        ConvertRuleElement convertRuleElementParam = this.getBotpRule(sourceEntity, targetEntity, ruleId);
        if (convertRuleElementParam == null) {
            String errorMessage = ResManager.loadKDString("无可用的转换规则。", "MdcOmCmplinQueryUnVertiyQtyServiceImpl_1", "scmc-mm-mdc");
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[]{errorMessage});
        } else {
            PushArgs pushArgs = new PushArgs();
            List<ListSelectedRow> selectedRowList = new ArrayList();
            // Entity numbers are taken from the resolved rule, so with an explicit rule id the
            // rule, not sourceEntity or targetEntity, decides what is pushed to what.
            pushArgs.setSourceEntityNumber(convertRuleElementParam.getSourceEntityNumber());
            pushArgs.setTargetEntityNumber(convertRuleElementParam.getTargetEntityNumber());
            pushArgs.setBuildConvReport(true);
            pushArgs.setRuleId(convertRuleElementParam.getId());
            Iterator entryIterator = pushOrderData.entrySet().iterator();

            // Builds one selected row per bill and entry pair on the billentry entry entity.
            // Example: {100: [1, 2], 200: [3]} yields three rows, two with bill key 100 and one
            // with 200.
            while(entryIterator.hasNext()) {
                Entry<Long, Collection<Long>> entry = (Entry)entryIterator.next();
                Long entryKey = entry.getKey();
                Iterator valueIterator = ((Collection)entry.getValue()).iterator();

                while(valueIterator.hasNext()) {
                    Long next = (Long)valueIterator.next();
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    listSelectedRow.setPrimaryKeyValue(entryKey);
                    listSelectedRow.setEntryEntityKey("billentry");
                    listSelectedRow.setEntryPrimaryKeyValue(next);
                    selectedRowList.add(listSelectedRow);
                }
            }

            pushArgs.setSelectedRows(selectedRowList);
            return this.doPushStockBill(pushArgs, rowSalOutInfoMap);
        }
    }

    /**
     * A non-empty rule id loads that rule directly, without checking whether it is enabled or
     * matches the two entities. Otherwise the rules between the entities are scanned, and null is
     * returned when none is enabled.
     */
    private ConvertRuleElement getBotpRule(String sourceEntity, String targetEntity, String ruleId) {
        ConvertRuleElement convertRuleElementParam = null;
        if (!kd.bos.orm.util.StringUtils.isEmpty(ruleId)) {
            convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        } else {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
            if (ruleList != null && !ruleList.isEmpty()) {
                Iterator ruleIterator = ruleList.iterator();

                // an enabled default rule wins; otherwise the last enabled rule is used
                while(ruleIterator.hasNext()) {
                    ConvertRuleElement convertRuleElement = (ConvertRuleElement)ruleIterator.next();
                    if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
                        convertRuleElementParam = convertRuleElement;
                        break;
                    }

                    // Reached only for rules that are not an enabled default. Example: enabled A,
                    // disabled B and enabled C with no default picks C; if B were an enabled
                    // default, the scan would stop at B.
                    if (convertRuleElement.isEnabled()) {
                        convertRuleElementParam = convertRuleElement;
                    }
                }
            }
        }

        return convertRuleElementParam;
    }

    /**
     * Starts from a failure result with a default message, so any path that does not overwrite it
     * reports failure. Errors thrown while splitting entries, such as a non-numeric quantity or a
     * bad date, arise outside the try block and leave this method; only the save is guarded.
     */
    private Map<String, Object> doPushStockBill(PushArgs pushArgs, Map<String, List<Map<String, String>>> rowSalOutInfoMap) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> returnMap = new HashMap(2);
        returnMap.put("succed", Boolean.FALSE);
        returnMap.put("message", ResManager.loadKDString("没有消息", "MdcOmCmplinQueryUnVertiyQtyServiceImpl_2", "scmc-mm-mdc"));
        pushArgs.setBuildConvReport(true);
        pushArgs.addCustomParam("botp_outformula", String.valueOf(Boolean.TRUE));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result.isSuccess()) {
            // Target objects are loaded with reference data filled through
            // BusinessDataServiceHelper.loadRefence; setEntryProp later reads material and unit
            // references from these entries.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            Iterator billIterator = targetData.iterator();

            while(billIterator.hasNext()) {
                DynamicObject bill = (DynamicObject)billIterator.next();
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("materialentry");
                DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
                long seq = 1L;
                Iterator billEntryIterator = billentrys.iterator();

                // split each source entry into one entry per parameter set
                while(billEntryIterator.hasNext()) {
                    // Entries whose srcentryid has no key in rowSalOutInfoMap are not copied into
                    // the new collection, so they drop out of the bill whenever another entry of
                    // the same bill was split; an entry with an empty parameter list likewise
                    // yields no rows.
                    DynamicObject billentry = (DynamicObject)billEntryIterator.next();
                    String mainBillEntryId = billentry.getString("srcentryid");
                    if (rowSalOutInfoMap.containsKey(mainBillEntryId)) {
                        List<Map<String, String>> entryParamList = (List)rowSalOutInfoMap.get(mainBillEntryId);
                        Iterator paramIterator = entryParamList.iterator();

                        while(paramIterator.hasNext()) {
                            Map<String, String> entryParamsMap = (Map)paramIterator.next();
                            // Each clone gets the bill as parent, its own fields from
                            // setEntryProp, and the next sequence number. seq restarts at 1 for
                            // every bill and runs across all split entries: source entries X with
                            // two maps and Y with one become rows 1, 2 and 3.
                            DynamicObject splitEntry = (DynamicObject)OrmUtils.clone(billentry, false, true);
                            splitEntry.setParent(billentry.getParent());
                            this.setEntryProp(entryParamsMap, splitEntry, sf);
                            splitEntry.set("seq", seq);
                            splitBillEntrys.add(splitEntry);
                            ++seq;
                        }
                    }
                }

                // If no entry of the bill was split, its original entries are kept unchanged.
                if (!splitBillEntrys.isEmpty()) {
                    bill.set("materialentry", splitBillEntrys);
                }
            }

            // Release happens after the split and before the save, using the same provider and
            // type the objects were loaded with.
            result.release(refDataProvider, mainType);
            List<Object> pkIds = new ArrayList(targetData.size());

            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                // All target bills are saved in one call with ishasright set to true. Success
                // needs a successful result with at least one saved key, and data then lists those
                // keys; otherwise the message joins the operation message and every error or
                // validation message, one per line. A null result leaves the default failure in
                // place.
                OperationResult operationResult = SaveServiceHelper.saveOperate(pushArgs.getTargetEntityNumber(), targetData.toArray(new DynamicObject[0]), operateOption);
                if (operationResult != null) {
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        pkIds.addAll(operationResult.getSuccessPkIds());
                        returnMap.put("data", pkIds);
                        returnMap.put("message", "ok");
                        returnMap.put("succed", Boolean.TRUE);
                    } else {
                        returnMap.put("succed", Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        messageError.append(operationResult.getMessage()).append(System.lineSeparator());
                        operationResult.getAllErrorOrValidateInfo().forEach((row) -> {
                            messageError.append(row.getMessage()).append(System.lineSeparator());
                        });
                        returnMap.put("message", messageError.toString());
                    }
                }
            } catch (Throwable throwable) {
                // Any failure during the save is logged and returned as the message instead of
                // propagating.
                log.error(throwable);
                returnMap.put("succed", Boolean.FALSE);
                returnMap.put("message", throwable.getMessage());
            }
        } else {
            // A failed push saves nothing; the message joins the localized prefix, the push
            // message and every bill report's failure text.
            returnMap.put("succed", Boolean.FALSE);
            String loadKDString = ResManager.loadKDString("委外工序接收下推单据异常：", "MdcOmCmplinQueryUnVertiyQtyServiceImpl_3", "scmc-mm-mdc");
            StringBuilder message = new StringBuilder();
            message.append(loadKDString).append(System.lineSeparator());
            message.append(result.getMessage());
            result.getBillReports().forEach((row) -> {
                message.append(row.getFailMessage());
            });
            returnMap.put("message", message.toString());
            log.info("@@@委外工序接收下推下游单据异常：" + result.getMessage());
        }

        return returnMap;
    }

    /**
     * Parameter keys carry the entry's srcentryid as suffix: for srcentryid 555 it reads qty_555,
     * suplot_555, proddate_555 and duedate_555. A missing or empty value leaves the cloned field
     * as it was. A qty that is not a number throws NumberFormatException from the BigDecimal
     * constructor.
     */
    private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, SimpleDateFormat sf) {
        String mainBillEntryId = entry.getString("srcentryid");
        String qtystr = paramMap.get("qty_" + mainBillEntryId);
        String suplot = paramMap.get("suplot_" + mainBillEntryId);
        String proddate = paramMap.get("proddate_" + mainBillEntryId);
        String duedate = paramMap.get("duedate_" + mainBillEntryId);
        if (!kd.bos.orm.util.StringUtils.isEmpty(qtystr)) {
            // qty is in the entry unit; basicqty converts it to the base unit, and asstqty
            // converts that base quantity on to the auxiliary unit, so both follow the new qty.
            BigDecimal qty = new BigDecimal(qtystr);
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject baseUnit = entry.getDynamicObject("basicunit");
            DynamicObject auxptyUnit = entry.getDynamicObject("asstunit");
            DynamicObject unit = entry.getDynamicObject("unit");
            BigDecimal baseqty = this.getDesQtyConv(material, unit, qty, baseUnit);
            BigDecimal auxQty = this.getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
            entry.set("qty", qty);
            entry.set("basicqty", baseqty);
            entry.set("asstqty", auxQty);
        }

        if (!kd.bos.orm.util.StringUtils.isEmpty(suplot)) {
            entry.set("suplot", suplot);
        }

        // A date that fails to parse is logged and thrown, so the bills are not saved.
        try {
            // Both values must match the pattern yyyy-MM-dd HH:mm:ss passed in by doPushStockBill,
            // time part included.
            if (!kd.bos.orm.util.StringUtils.isEmpty(proddate)) {
                entry.set("proddate", sf.parse(proddate));
            }

            if (!kd.bos.orm.util.StringUtils.isEmpty(duedate)) {
                entry.set("duedate", sf.parse(duedate));
            }
        } catch (Exception ex) {
            log.error("时间格式转换异常", ex);
            throw new KDBizException("时间格式转换异常：" + ex.getMessage());
        }

    }

    /**
     * Returns zero when any argument is null, and the source quantity unchanged when both units
     * are the same. Otherwise it looks up the conversion for the material's masterid and the two
     * units and divides by denominator over numerator. It also returns zero when no conversion is
     * found, the numerator or resulting rate is zero, or the target unit has an empty
     * precisionaccount.
     */
    private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        BigDecimal qty = BigDecimal.ZERO;
        if (material != null && srcUnit != null && desUnit != null && srcQty != null) {
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                qty = srcQty;
            } else {
                Long materialId = material.getLong("masterid.id");
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    // Rate is held to 10 decimals. Example: denominator 12 and numerator 1 give
                    // rate 12, so 24 source units become 2 target units, rounded to the target
                    // unit's precision.
                    BigDecimal unitRate = (new BigDecimal(muConv.getInt("denominator"))).divide(new BigDecimal(muConv.getInt("numerator")), 10, BigDecimal.ROUND_HALF_UP);
                    if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
                        int unitPrecision = desUnit.getInt("precision");
                        if (!kd.bos.orm.util.StringUtils.isEmpty(desUnit.getString("precisionaccount"))) {
                            int account = desUnit.getInt("precisionaccount");
                            // map precision account to rounding mode: 2 -> ROUND_DOWN, 3 -> ROUND_UP, otherwise ROUND_HALF_UP
                            int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                            if (account == 2) {
                                unitPrecisionType = BigDecimal.ROUND_DOWN;
                            } else if (account == 3) {
                                unitPrecisionType = BigDecimal.ROUND_UP;
                            }

                            // Example with precision 0: 7 divided by rate 2 is 3.5, giving 3 under
                            // ROUND_DOWN, 4 under ROUND_UP and 4 under ROUND_HALF_UP.
                            qty = srcQty.divide(unitRate, unitPrecision, unitPrecisionType);
                        }
                    }
                }
            }
        } else {
            qty = BigDecimal.ZERO;
        }

        return qty;
    }
}
