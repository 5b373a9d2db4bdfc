package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import kd.scmc.im.opplugin.mdc.ommanuinbill.validate.OmManuInChargeagainstValidator;

/**
 * 生产入库单冲销校验：与委外完工入库单相同，只有已审核、非冲销且未被冲销的单据才能冲销
 */
public class MftManuInChargeagainstValidator extends OmManuInChargeagainstValidator {
}
