/*
 * After the operation's transaction ends, this collects the saved bills' ids and bill numbers and
 * finds the union-push records that target those bills. It then sends one write-back map per
 * record to the SCM purchase service. The map built by buildWriteBackParam is keyed by each
 * record's relentryid. The service is called only when at least one record matched.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 委外发料单：按联推记录将本单的单号、单据ID、单据类型和分录ID回写SCM。
 *
 */
public class PurMdcOmoutbillSaveWriteBackScmOp extends AbstractOperationServicePlugIn {

    private static final String UNION_PUSH = "msisv_unionpush_record";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Map<Long, Map<String, Object>> param = buildWriteBackParam(e.getDataEntities());
        if (!CollectionUtils.isEmpty(param)) {
            DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                    "updatePurModuleConsumeDownStreamData", new Object[] { param });
        }
    }

    /**
     * Bills whose id has no union-push record add nothing to the result. If two records share a
     * relentryid, the later one loaded replaces the earlier entry.
     */
    public static Map<Long, Map<String, Object>> buildWriteBackParam(DynamicObject[] dataEntities) {
        Set<Object> targetIdSet = new HashSet<>(16);

        // Maps each bill id to its billno, so each push record, found by tgtbillid, receives the
        // number from the bill being saved.
        HashMap<Object, Object> billNoMap = new HashMap<>(16);

        for (DynamicObject dataEntity : dataEntities) {
            Object targetId = dataEntity.getPkValue();
            targetIdSet.add(targetId);
            Object billNo = dataEntity.get("billno");
            billNoMap.put(targetId,billNo);
        }

        // 按目标单据ID查询联推记录
        QFilter qFilter = new QFilter("tgtbillid", "in", targetIdSet);
        DynamicObject[] unionPushList = BusinessDataServiceHelper.load(UNION_PUSH,
                "relentryid, tgtentity, tgtbillno, tgtbillid, tgtentryid", qFilter.toArray(), null);

        Map<Long, Map<String, Object>> param = new HashMap<>(16);
        for (DynamicObject push : unionPushList) {
            Map<String, Object> map = new HashMap<>(16);
            Object targetId =  push.get("tgtbillid");
            Object billNo = billNoMap.get(targetId);

            map.put("billno",billNo);
            map.put("billid", targetId);
            map.put("billtype", push.get("tgtentity"));
            map.put("entryid", push.get("tgtentryid"));
            // Example: a record with relentryid 501, tgtbillid 9001 and tgtentryid 77 yields
            // param[501] = {billno of bill 9001, billid 9001, billtype tgtentity, entryid 77}.
            param.put(push.getLong("relentryid"), map);
        }

        return param;
    }

}
