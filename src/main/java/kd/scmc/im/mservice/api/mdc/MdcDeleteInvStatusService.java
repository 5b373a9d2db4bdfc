package kd.scmc.im.mservice.api.mdc;

import java.util.Set;

/**
 * 即时库存状态重复数据处理服务：删除库存状态方案中重复的状态分录
 */
public interface MdcDeleteInvStatusService {

    /**
     * 删除状态分录
     *
     * @param statustype A：出库状态（t_im_outinvstatusentry），B：库存状态（t_im_invstatusentry）
     * @param entryIds 要删除的分录id
     * @param invstatusid 表单传来的状态id（最后一个选中行的），不限制删除
     * @return 删除的分录数
     */
    int deleteInvStatusEntry(String statustype, Set<Long> entryIds, long invstatusid);
}
