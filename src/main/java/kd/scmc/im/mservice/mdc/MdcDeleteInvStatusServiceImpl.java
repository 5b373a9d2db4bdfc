/*
 * Deletes duplicate status entries by id in one JDBC batch on the scm route. The status type
 * chooses between the inventory-status and outbound-status entry tables, and the method returns
 * how many rows the batch reports as deleted.
 */
package kd.scmc.im.mservice.mdc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.mservice.api.mdc.MdcDeleteInvStatusService;

/**
 * 即时库存状态重复数据处理服务实现
 */
public class MdcDeleteInvStatusServiceImpl implements MdcDeleteInvStatusService {

    private static final Log log = LogFactory.getLog(MdcDeleteInvStatusServiceImpl.class);

    @Override
    public int deleteInvStatusEntry(String statustype, Set<Long> entryIds, long invstatusid) {
        // Null or empty id sets return 0 without touching the database.
        if (entryIds == null || entryIds.isEmpty()) {
            return 0;
        }
        // 类型B为库存状态分录，其他为出库状态分录
        String sql = "delete from t_im_outinvstatusentry where fentryid = ?";
        // Only the exact string "B" selects the inventory table; null or any other type deletes
        // from the outbound table.
        if ("B".equals(statustype)) {
            sql = "delete from t_im_invstatusentry where fentryid = ?";
        }
        List<Object[]> params = new ArrayList<>(entryIds.size());
        for (Long entryId : entryIds) {
            params.add(new Object[] {entryId});
        }
        int deleted = 0;
        for (int count : DB.executeBatch(DBRoute.of("scm"), sql, params)) {
            // A driver may report a negative count such as SUCCESS_NO_INFO for a batch statement;
            // clamping adds zero for those, so the total can be lower than the real number of
            // deletions.
            deleted += Math.max(count, 0);
        }
        log.info("MdcDeleteInvStatusService.deleteInvStatusEntry " + statustype + " " + entryIds + " -> " + deleted);
        return deleted;
    }
}
