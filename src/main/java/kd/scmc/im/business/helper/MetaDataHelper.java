/*
 * Checks whether a business application numbered "ap" exists by testing for a matching
 * bos_devportal_bizapp record.
 */
package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用元数据帮助类
 */
public class MetaDataHelper {

    /** 应付应用编码 */
    private static final String APP_AP = "ap";

    /**
     * 是否部署了应付应用
     */
    public static boolean isBizAppExistAp() {
        return QueryServiceHelper.exists("bos_devportal_bizapp",
                new QFilter[]{new QFilter("number", "=", APP_AP)});
    }
}
