/*
 * Checks, for every operation except delete, that each entry row of a requisition-out bill has a
 * material and that its units agree with that material's data. The billentry rows of each bill are
 * scanned in order. A missing material, a unit that differs from the material's inventory unit, or
 * a base unit that differs from the master material's base unit adds an error naming the row by
 * its position.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 生产领料单分录单位校验
 */
public class MFTReqOutUnitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(MFTReqOutUnitValidator.class);

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("MFTReqOutUnitValidator", "validate")) {

            String operate = this.getOperateKey();
            if ("delete".equals(operate)) {
                return;
            }
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
                for (int j = 0; j < billEntry.size(); j++) {
                    DynamicObject material = billEntry.get(j).getDynamicObject("material");
                    if (material == null) {
                        // The row number is position j + 1, not the seq field, so the first row is
                        // reported as 1.
                        this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录物料编码为空。",
                                "MFTReqOutUnitValidator_2", "scmc-mm-mdc"), j + 1));
                    } else {
                        // 库存主数据-计量单位
                        DynamicObject inventoryUnit = material.getDynamicObject("inventoryunit");
                        // 分录-计量单位
                        DynamicObject unit = billEntry.get(j).getDynamicObject("unit");
                        // Units are compared by primary key; if either unit is null, this check
                        // passes and control falls through to the base unit check.
                        if (inventoryUnit != null && unit != null
                            && !Objects.equals(inventoryUnit.getPkValue(), unit.getPkValue())) {
                            this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("第%1$s行分录“计量单位”和物料库存信息单位不匹配。",
                                    "MFTReqOutUnitValidator_0", "scmc-mm-mdc"), j + 1));
                        } else {
                            // 基本单位
                            DynamicObject baseUnit = billEntry.get(j).getDynamicObject("baseunit");
                            // 物料信息-基本单位
                            DynamicObject masterMaterial = material.getDynamicObject("masterid");
                            // The master record must be present, since its base unit is read from
                            // it directly.
                            DynamicObject masterBaseUnit = masterMaterial.getDynamicObject("baseunit");

                            // Runs only when the inventory unit check did not fail, so a row gets
                            // at most one unit error; a null base unit on either side also passes.
                            if (baseUnit != null && masterBaseUnit != null
                                && !Objects.equals(baseUnit.getPkValue(), masterBaseUnit.getPkValue())) {
                                this.addErrorMessage(this.dataEntities[i],
                                    String
                                        .format(ResManager.loadKDString("第%1$s行分录“基本单位”和物料信息基本单位不匹配。",
                                            "MFTReqOutUnitValidator_1", "scmc-mm-mdc"), j + 1));
                            }
                        }
                    }
                }

            }

        }
    }
}
