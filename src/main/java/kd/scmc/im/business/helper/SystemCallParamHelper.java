/*
 * Reports whether the given configuration entity holds a record with this number whose enable flag
 * is true. Both conditions are combined into one existence query.
 */
package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统间调用配置参数帮助类
 */
public class SystemCallParamHelper {

    /**
     * 系统间调用配置是否启用
     *
     * @param entity 配置实体（如 sbs_intersystemcallconf）
     * @param number 调用编码（如 KC0004）
     */
    public static boolean isEnable(String entity, String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
