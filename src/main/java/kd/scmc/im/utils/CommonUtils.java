/*
 * Turns an ErrorCode into display text, falling back to the code itself when the message is null
 * or empty.
 */
package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 错误码的提示信息：无信息时取错误码
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        String message = errorCode.getMessage();
        return message == null || message.isEmpty() ? errorCode.getCode() : message;
    }
}
