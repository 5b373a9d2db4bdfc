// Stand-in of the host platform's API (not the real platform): plain saves to the in-memory
// store, and the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.get().save(objects[i]).getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        Store.get().save(object);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        return Operations.run("save", entity, bills, option);
    }
}
