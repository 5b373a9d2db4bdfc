/*
 * After a charge-against operation on inbound bills, this plugin finds the process report lines
 * linked to the reversed entries and passes them to a remote charge-against service.
 * onAddValidators registers two validators for the operation. endOperationTransaction collects the
 * entry IDs of bills with modeltype "B" and scheme direction "0". It queries sfc_processreportbill
 * for matching lines and groups the line IDs by report ID. It then loads those reports, maps each
 * of their lines to its report and seq, and invokes the service with both maps. Any failure from
 * the service is rethrown as a business exception.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmCmplinChargeagainstValidator;
import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmManuInChargeagainstValidator;

/**
 * @Description 入库单冲销后，调用进度汇报单冲销服务，冲减关联的工序报工单
 */
public class OMManuInChargeagainstOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OMManuInChargeagainstOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("qualitystatus");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("receivalqty");
        e.getFieldKeys().add("receivedqty");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("mainbillentryid");

        e.getFieldKeys().add("productionorg");

        // 行控制
        e.getFieldKeys().add("billentry");
        // modeltype and invscheme.bizdirection are read in endOperationTransaction to choose which
        // bills reach the process report lookup.
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");
        e.getFieldKeys().add("invscheme.bizdirection");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        OmCmplinChargeagainstValidator ScheduleChargeagainstValidator = new OmCmplinChargeagainstValidator();
        e.addValidator(ScheduleChargeagainstValidator);

        OmManuInChargeagainstValidator scheduleCheckStatus = new OmManuInChargeagainstValidator();
        e.addValidator(scheduleCheckStatus);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the charge-against transaction ends.
        super.endOperationTransaction(e);
        Set<String> entryIds = new HashSet<>(16);

        for (DynamicObject bill : e.getDataEntities()) {
            //单据模型识别，保证仅生产入库单执行冲减工序报工单
            String modeltype = bill.getString("modeltype");
            // Only bills with modeltype "B" and scheme direction "0" contribute entry IDs; every
            // other bill is ignored here.
            if ("B".equals(modeltype)) {
                String bizdirection = bill.getString("invscheme.bizdirection");
                if ("0".equals(bizdirection)) {
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : billentry) {
                        // IDs are kept as strings in a set, so an entry that appears twice is
                        // queried once.
                        entryIds.add(String.valueOf(entry.getPkValue()));
                    }
                }
            }
        }

        // Nothing to reverse when no qualifying bill has entries, so neither the query nor the
        // service call happens.
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }
        // Matches report lines that reference one of the collected entries. The report must not
        // itself be a charge-off bill, the line must not already be charged off, and the report
        // must be in billstatus "C". The linked work order line's bizstatus must be neither "C"
        // nor "B".
        QFilter qFilter = new QFilter("sumentry.manuinbillentryid", "in", entryIds);
        qFilter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        qFilter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("sumentry.manufactureentryid.bizstatus", "!=", "C"));
        qFilter.and(new QFilter("sumentry.manufactureentryid.bizstatus", "!=", "B"));
        //保存查询到的进度汇报单id及其关联的行id
        Map<Long, Set<Long>> map = new HashMap<>();

        //保存查询到的进度汇报单的行id
        Set<Long> sumEntryIds = new HashSet<>();

        //查询进度汇报单关联的id和行id
        try (DataSet processReport = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryProgressReport", "sfc_processreportbill", getSelectProperties(), qFilter.toArray(),null)) {
            // Groups line IDs by report ID: rows (10, 1), (10, 2) and (11, 3) give map {10: {1,
            // 2}, 11: {3}} and sumEntryIds {1, 2, 3}.
            processReport.forEach(t -> {
                Long id = t.getLong("id");
                Long sumEntryId = t.getLong("sumentry.id");
                sumEntryIds.add(sumEntryId);
                if (map.containsKey(id)) {
                    Set<Long> tempt1 = map.get(id);
                    tempt1.add(sumEntryId);
                } else {
                    Set<Long> tempt1 = new HashSet<>();
                    tempt1.add(sumEntryId);
                    map.put(id, tempt1);
                }
            });
        }
        // No matching report line means no service call.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        //加载进度汇报单
        DynamicObject[] load = BusinessDataServiceHelper.load(map.keySet().toArray(new Long[0]), EntityMetadataCache.getDataEntityType("sfc_processreportbill"));
        //保存要修改的进度汇报单行及其对应id
        Map<Long, Map<DynamicObject, String>> loadMapping = new HashMap<>();
        // An empty load result also ends the method before the service call.
        if (load == null || load.length == 0) {
            return;
        }
        for (int i = 0; i < load.length; i++) {
            DynamicObject bill = load[i];
            DynamicObjectCollection sumentry = bill.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumentry) {
                String seq = entry.getString("seq");
                Long pkValue = (Long) entry.getPkValue();
                Map<DynamicObject, String> tempt = new HashMap<>();
                tempt.put(bill, seq);
                loadMapping.put(pkValue, tempt);
            }
        }
        try {
            // Calls chargeAgainstProcessReport on ProcessReportChargeAgainstService in app "sfc"
            // of cloud "mmc", passing the report-to-lines map first and the line mapping second.
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "ProcessReportChargeAgainstService", "chargeAgainstProcessReport", new Object[]{map, loadMapping});
        } catch (Throwable throwable) {
            // Any throwable, including errors, becomes a KDBizException that carries only the
            // caught throwable's message.
            throw new KDBizException(new ErrorCode("chargeAgainst ProcessReport error", throwable.getMessage()));
        }
    }

    /**
     * @return 查询字段
     */
    private String getSelectProperties() {
        // Builds the comma-separated select list "id,sumentry.oprentryid,sumentry.id" used by the
        // process report query.
        StringJoiner sj = new StringJoiner(",");
        sj.add("id");
        sj.add("sumentry.oprentryid");
        sj.add("sumentry.id");
        return sj.toString();
    }

}
