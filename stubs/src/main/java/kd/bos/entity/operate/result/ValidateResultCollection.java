// Stand-in of the host platform's API (not the real platform): the validators' messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResultCollection {
    private final List<IOperateInfo> infos = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }

    /** True when no message is an error (warnings do not fail validation). */
    public boolean isSuccess() {
        for (IOperateInfo i : infos) {
            if (i.getErrorLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }
}
