/*
 * Handles the "generatereport" operation on completion in-bills, with a validator registered to
 * check the bills before the operation runs. After the transaction, every entry of each modeltype
 * "B" bill becomes one map. Each map holds the base quantity, the process references, the bill and
 * entry ids, the bill number, the entry sequence and the operation variable "num". All maps are
 * sent in one call to the autoPushAndSubmit method of ManuftechAutoPushProcessReportBillService in
 * mmc/sfc, and any failure of that call is turned into a KDBizException.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplInBillGenerateReportValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 完工入库单生成报工单插件
 */
public class OmCmplInBillGenerateReportOp extends AbstractOperationServicePlugIn {

    Log logger = LogFactory.getLog(OmCmplInBillGenerateReportOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("techid");
        e.getFieldKeys().add("oprentryid");
        e.getFieldKeys().add("invscheme.bizdirection");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only "generatereport" is acted on; every other key does nothing here.
        switch (operationKey) {
            case "generatereport"://生成报工单
                generateReportOp(e);
                break;
            default:
                break;
        }
    }

    private void generateReportOp(AfterOperationArgs e) {

        DynamicObject[] bills = e.getDataEntities();
        List<Map<String, Object>> data = new ArrayList<>(10);
        // num stays "" when reading the operation variable throws; that exception is only logged.
        String num = "";
        try {
            num = getOption().getVariableValue("num");
        } catch (Exception ex) {
            logger.info(ex.getMessage());
        }
        for (int i = 0; i < bills.length; i++) {
            DynamicObject dataEntity = bills[i];
            // Bills of any other modeltype add no rows and are skipped silently.
            if ("B".equals(dataEntity.getString("modeltype"))) {
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billEntry) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("baseqty", entry.getBigDecimal("baseqty"));
                    map.put("techid", entry.getLong("techid"));
                    map.put("oprentryid", entry.getLong("oprentryid"));
                    map.put("billid", dataEntity.getPkValue());
                    map.put("entryid", entry.getPkValue());
                    map.put("billno", dataEntity.getString("billno"));
                    map.put("seq", entry.getString("seq"));
                    // Every entry carries the same num value taken once from the operation
                    // options.
                    map.put("num", num);
                    data.add(map);
                }
            }
        }

        // No remote call is made when no bill had modeltype "B" entries.
        if (CollectionUtils.isNotEmpty(data)) {
            try {
                DispatchServiceHelper.invokeBizService("mmc", "sfc", "ManuftechAutoPushProcessReportBillService",
                        "autoPushAndSubmit", new Object[]{data});
            } catch (Throwable ex) {
                // Any Throwable, including Errors, is rethrown with only its message, so the
                // operation fails.
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before the operation and can reject bills, so the report step never
        // sees them.
        e.addValidator(new OmCmplInBillGenerateReportValidator());
    }

}
