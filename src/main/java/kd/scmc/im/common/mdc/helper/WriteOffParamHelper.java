/*
 * Reads which organizations have the write-off plan inventory parameter switched on.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 核销参数帮助类
 */
public class WriteOffParamHelper {
    /**
     * 获取启用了核销计划参数的组织
     */
    public static Set<Long> getBillIsWfPlan() {

        // Each row keyed iswriteoffplan with value '1' adds its org id; duplicates collapse in the
        // set and no match gives an empty set.
        String sql = "select fid,forgid from t_im_invdbparam where fkey = 'iswriteoffplan' and fvalue = '1'";
        DBRoute route = new DBRoute("scm");
        DataSet queryDataSet = DB.queryDataSet("InvInvokeWriteOffService", route, sql);
        Set<Long> orgSet = new HashSet<Long>(16);
        try {
            while (queryDataSet.hasNext()) {
                Row param = queryDataSet.next();
                orgSet.add(param.getLong("forgid"));
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading fails.
            queryDataSet.close();
        }
        return orgSet;

    }
}
