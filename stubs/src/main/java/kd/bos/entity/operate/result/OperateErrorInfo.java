// Stand-in of the host platform's API (not the real platform): one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String title, ErrorLevel level, Object pkValue) {
        this.title = title;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public ErrorLevel getErrorLevel() {
        return level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return level + " [" + title + "] " + pkValue + ": " + message;
    }
}
