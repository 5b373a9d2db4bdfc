/*
 * Operation plugin for the charge-against (reversal) operation of the production-in bill. It loads
 * the listed header and entry fields and registers MftManuInChargeagainstValidator. After the
 * operation's transaction, it passes the selected bills to
 * MftOrderChargeAgainstUtils.calMftChargeAgainst with the operation key "chargeagainst".
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产入库单冲销操作插件
 */
public class MftManuInChargeagainstOp extends AbstractOperationServicePlugIn {
    /** 生产入库单表 */
    private static final String IM_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";

    /** 日志记录对象 */
    private static final Log logger = LogFactory.getLog(MftManuInChargeagainstOp.class);

    /**
     * Only the fields named here are loaded onto the bills handed to the validator and to the
     * after-transaction step. productiondomain must stay in the list because
     * afterExecuteOperationTransaction reads it, and the billentry.* keys let the entry-level
     * order references be read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 生产入库单单号属性
        e.getFieldKeys().add("billno");
        //是否冲销标志
        e.getFieldKeys().add("ischargeoff");
        //已冲销标识
        e.getFieldKeys().add("ischargeoffed");
        // 业务类型属性
        e.getFieldKeys().add("biztype");
        // 库存方案属性
        e.getFieldKeys().add("invscheme");
        // 生产订单属性
        e.getFieldKeys().add("manubill");
        // 生产订单内码属性
        e.getFieldKeys().add("manubillid");
        // 生产订单分录属性
        e.getFieldKeys().add("manuentry");
        // 生产订单分录内码属性
        e.getFieldKeys().add("manuentryid");
        // 生产物料类型属性
        e.getFieldKeys().add("producttype");
        // 质量状态属性
        e.getFieldKeys().add("qualitystatus");
        // 物料属性
        e.getFieldKeys().add("material");
        // 应收数量属性
        e.getFieldKeys().add("receivalqty");
        // 实收数量属性
        e.getFieldKeys().add("receivedqty");
        // 数量属性
        e.getFieldKeys().add("qty");
        // 基本单位数量属性
        e.getFieldKeys().add("baseqty");
        // 仓库属性
        e.getFieldKeys().add("warehouse");
        // 仓位属性
        e.getFieldKeys().add("location");
        // 来源单据编号属性
        e.getFieldKeys().add("srcbillnumber");
        // 来源单据类型属性
        e.getFieldKeys().add("srcbillentity");
        // 来源单主键属性
        e.getFieldKeys().add("srcbillid");
        // 来源单分录序号属性
        e.getFieldKeys().add("srcbillentryseq");
        // 来源单分录主键属性
        e.getFieldKeys().add("srcbillentryid");
        // 上游单据编号属性
        e.getFieldKeys().add("mainbillnumber");
        // 上游单据类型属性
        e.getFieldKeys().add("mainbillentity");
        // 上游单据主键属性
        e.getFieldKeys().add("mainbillid");
        // 上游单据分录序号属性
        e.getFieldKeys().add("mainbillentryseq");
        // 上游单据分录主键属性
        e.getFieldKeys().add("mainbillentryid");
        // 生产组织属性
        e.getFieldKeys().add("productionorg");
        // 分录属性
        e.getFieldKeys().add("billentry");
        // 分录生产订单分录属性（用于外键取值）
        e.getFieldKeys().add("billentry.manuentryid");
        // 分录生产订单属性（用于外键取值）
        e.getFieldKeys().add("billentry.manubillid");
        // 分录倒冲状态
        e.getFieldKeys().add("billentry.backflushstatus");
        // 生产域属性
        e.getFieldKeys().add("productiondomain");

    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The validator runs before the transaction, so bills it rejects should not reach the
        // charge-against calculation.
        e.addValidator(new MftManuInChargeagainstValidator());
        
    }

    /**
     * Only the productiondomain of the first selected bill is passed, so every selected row is
     * processed under that one domain. With an empty selection nothing is called.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        if (selectedRows.size()>0) {
            MftOrderChargeAgainstUtils.calMftChargeAgainst("chargeagainst", selectedRows,selectedRows.get(0).getDataEntity().getString("productiondomain"));
        }
    }

}
