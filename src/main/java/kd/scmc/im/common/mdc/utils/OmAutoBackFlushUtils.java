/*
 * Runs automatic outsourcing backflush entry by entry and collects one message per bill.
 * omBackFlushbatch registers the whole parameter list with TailDiffBackFlushHelper, calls
 * omBackFlush per bill, and clears the holder in a finally block, even when an exception escapes.
 * omBackFlush fills each entry's backflush info and hands it to AutoBackFlushUtils. It records
 * outcomes by 1-based row number, then saves the bill.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 委外自动倒冲
 */
public class OmAutoBackFlushUtils {

    private static final String KEY_BILLENTITY = "billentity";
    private static Log logger = LogFactory.getLog(OmAutoBackFlushUtils.class);

    //禁止实例化
    private OmAutoBackFlushUtils() {
    }

    /**
     * Returns bill id to message, where an empty message means no error. A KDBizException is
     * caught per bill so later bills still run; any other exception stops the batch.
     */
    public static Map<Long, String> omBackFlushbatch(List<Map<String, Object>> bfParam) {
        Map<Long, String> bfRes = new HashMap<>(16);
        try {
            TailDiffBackFlushHelper.setSrcBillAutoBFHolderData(bfParam);
            for (Map<String, Object> objInfo : bfParam) {
                String backFlushRes;
                try {
                    backFlushRes = omBackFlush(objInfo);
                } catch (KDBizException e) {
                    logger.error(e);
                    backFlushRes = e.getMessage();
                }
                // The id must be a Long, or the cast throws ClassCastException.
                bfRes.put((Long) objInfo.get("id"), backFlushRes);
            }
        } finally {
            TailDiffBackFlushHelper.clearSrcBillAutoBFHolderData();
        }
        return bfRes;
    }


    /**
     * 按单据分录执行委外倒冲，返回错误信息
     */
    public static String omBackFlush(Map<String, Object> objInfo) {
        List<String> backFlushErrList = new ArrayList<>();
        DynamicObject obj = (DynamicObject) objInfo.get("billdym");
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
        // The lists hold 1-based row numbers by outcome. Rows already at "C" go to successedList
        // without a backflush call.
        HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
        backFlushParam.put("backFlushErrList", new ArrayList<>());//倒冲报错
        backFlushParam.put("backFlushSuccessList", new ArrayList<>());
        backFlushParam.put("successedList", new ArrayList<>());//已倒冲
        for (int i = 0; i < entryCol.size(); i++) {
            // "audit" is the outcome passed on for rows that skip backflush.
            String isSuccessToStock = "audit";
            DynamicObject entryObj = entryCol.get(i);
            Map<String, Object> entryBFInfo = AutoBackFlushUtils.getEntryBFInfo(objInfo, entryObj.getPkValue());
            if (!("C").equals(entryObj.getString("backflushstatus"))) {
                entryBFInfo.put(KEY_BILLENTITY, objInfo.get("billentity"));
                entryBFInfo.put("ordername", objInfo.get("ordername"));
                entryBFInfo.put("orderentry", objInfo.get("orderentry"));
                Object targetname = entryBFInfo.get("targetname");
                // Return bills pass the absolute base quantity, so a negative quantity is passed
                // as positive.
                if (("im_mdc_omreturnbill").equals(targetname)) {
                    entryBFInfo.put("baseqty", entryObj.getBigDecimal("baseqty").abs());
                } else {
                    entryBFInfo.put("baseqty", entryObj.getBigDecimal("baseqty"));
                }
                // Completion inbound bills link to the order through manubillid and manuentryid;
                // other bills use mainbillid and mainbillentryid.
                if (("im_mdc_omcmplinbill").equals(objInfo.get(KEY_BILLENTITY))) {
                    entryBFInfo.put("orderid", entryObj.get("manubillid"));
                    entryBFInfo.put("orderentryid", entryObj.getLong("manuentryid"));
                } else {
                    entryBFInfo.put("orderid", entryObj.get("mainbillid"));
                    entryBFInfo.put("orderentryid", entryObj.getLong("mainbillentryid"));
                }
                isSuccessToStock = AutoBackFlushUtils.autoBackFlushStock(entryBFInfo);
            } else {
                backFlushParam.get("successedList").add(i + 1);
            }
            AutoBackFlushUtils.dealInfo(isSuccessToStock, backFlushErrList, entryObj, objInfo.get("operationkey").toString(), i + 1, backFlushParam);
        }
        AutoBackFlushUtils.dealbackFlushErrList(backFlushParam, backFlushErrList);
        // The bill is saved whatever the row outcomes.
        SaveServiceHelper.update(obj);
        // With errors a and b, the list prints "[a, b]" and strip drops the brackets, so the
        // result is billno, "：", then "a, b".
        return backFlushErrList.isEmpty() ? "" : obj.get("billno") + "：" + StringUtils.strip(backFlushErrList.toString(), "[]");
    }

}
