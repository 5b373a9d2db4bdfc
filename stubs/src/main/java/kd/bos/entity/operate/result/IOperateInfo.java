// Stand-in of the host platform's API (not the real platform): one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    ErrorLevel getErrorLevel();

    String getTitle();
}
