// Stand-in of the host platform's API (not the real platform): runs operations (kd.bos.host.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return Operations.run(opKey, entity, pks, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] bills,
            OperateOption option) {
        return Operations.run(opKey, entity, bills, option);
    }
}
