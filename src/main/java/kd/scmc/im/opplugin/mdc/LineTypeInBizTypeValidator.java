/*
 * Rejects a bill when its business type is empty, or when any entry row's line type is empty or
 * not among the line types that business type allows. For each bill, the allowed ids are gathered
 * from the business type's linetypeentry rows, and then every billentry row is checked against
 * them. Each offending row gets its own error, naming its 1-based row, the line type, the business
 * type and the operation text from OperateEnum.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * 单据分录中的行类型必须属于表单头中业务类型允许的行类型范围
 */
public class LineTypeInBizTypeValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(LineTypeInBizTypeValidator.class);

    @Override
    public void validate() {

        // The tracing span is closed when validation ends, even if a check throws.
        try (TraceSpan span = Tracer.create(LineTypeInBizTypeValidator.class.getSimpleName(),
                "validate")) {
            String operate = this.getOperateKey();
            for  (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObject bizType = obj.getDynamicObject("biztype");
                // An empty business type gives one error and skips the row checks for that bill.
                if (bizType == null) {
                    String errorMessage =
                            String.format(ResManager.loadKDString("业务类型为空请检查数据的正确性。", "LineTypeInBizTypeValidator_2", "scmc-mm-mdc", new Object[0]));
                    this.addErrorMessage(dataEntities[i], errorMessage);
                } else {
                    OrmLocaleValue bizName = (OrmLocaleValue) bizType.get("name");
                    String value = bizName.getLocaleValue();
                    // 业务类型的允许行类型id集合
                    DynamicObjectCollection lineTypeEntry = bizType.getDynamicObjectCollection("linetypeentry");
                    // If linetypeentry is empty, every row that has a line type is reported.
                    List<Long> collect = lineTypeEntry.stream().map(entry -> entry.getDynamicObject("linetypeid").getLong("id")).collect(Collectors.toList());
                    // 分录中的行类型是否包含在业务类型的行类型中
                    for  (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        DynamicObject lineType = entryObj.getDynamicObject("linetype");
                        if (lineType == null) {
                            String errorMessage =
                                    String.format(ResManager.loadKDString("第%s行分录行类型为空，请检查数据的正确性。", "LineTypeInBizTypeValidator_0", "scmc-mm-mdc", new Object[0]), j + 1);
                            this.addErrorMessage(dataEntities[i], errorMessage);
                        } else {
                            OrmLocaleValue lineName = (OrmLocaleValue) lineType.get("name");
                            String localeValue = lineName.getLocaleValue();
                            long lineTypeId = lineType.getLong("id");
                            // The long id is boxed to Long, so contains compares by value; for
                            // example, row 2 with an id outside the list yields one error whose
                            // row argument is 2.
                            if (!collect.contains(lineTypeId)) {
                                String errorMessage =
                                        String.format(ResManager.loadKDString("第%1$s行分录行类型“%2$s”不存在于“%3$s”业务类型中，不允许“%4$s”。", "LineTypeInBizTypeValidator_3", "scmc-mm-mdc", new Object[0]), j + 1, localeValue, value, OperateEnum.getValue(operate));
                                this.addErrorMessage(dataEntities[i], errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }
}
