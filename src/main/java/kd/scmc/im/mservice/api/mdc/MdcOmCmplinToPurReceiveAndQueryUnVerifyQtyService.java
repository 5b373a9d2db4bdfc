package kd.scmc.im.mservice.api.mdc;

import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 委外完工入库单服务：查询分录未核销数量、按分录下推采购收货单据
 */
public interface MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService {

    /**
     * 查询委外完工入库单分录的未核销数量
     *
     * @param paramMap entity：单据标识，entryIdList：分录id列表（json）
     * @return 分录id -> (unverifyqty, unverifybaseqty)
     */
    Map<String, Map<String, String>> getUnVerifyQty(Map<String, String> paramMap) throws KDBizException;

    /**
     * 按选中的分录下推目标单据，按批号拆分分录后保存
     *
     * @param paramMap sourceEntity、targetEntity、botpNumber、pushOrderData、rowSalOutInfoMap
     * @return succed、message、data（保存的单据id）
     */
    Map<String, Object> omPurOrderBillPush(Map<String, Object> paramMap);
}
