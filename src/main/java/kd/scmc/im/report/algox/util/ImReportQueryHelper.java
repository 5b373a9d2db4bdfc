/*
 * Builds a point-in-time stock balance from inventory journal rows in im_inv_invacc. The caller's
 * filter, the org list and an end-of-day cutoff are applied first. The matching rows are then
 * grouped by the dimension fields, summing baseqty and qty.
 */
package kd.scmc.im.report.algox.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * 时点库存查询：按库存流水（im_inv_invacc，每条为一次出入库的带符号数量）汇总截至结束日期当天的结存，
 * 返回与即时库存相同的维度字段（批号为 lotnumber）及结存数量 qty_bal。
 */
public class ImReportQueryHelper {

    private static final String INV_ACC = "im_inv_invacc";

    /** 结存维度 */
    private static final String[] DIMENSIONS = {"org", "material", "auxpty", "warehouse", "location", "lotnumber",
            "project", "invtype", "invstatus", "ownertype", "owner", "keepertype", "keeper", "producedate",
            "expirydate", "baseunit", "unit"};

    private ImReportQueryHelper() {
    }

    public static DataSet query(ReqParam param) {
        List<QFilter> filters = new ArrayList<>(4);
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        // A null or empty org list adds no condition, so every org passes rather than none.
        if (param.getOrgIds() != null && !param.getOrgIds().isEmpty()) {
            filters.add(new QFilter("org", QCP.in, param.getOrgIds()));
        }
        // 结存截至结束日期当天结束，开始日期之前的流水计入期初
        try {
            String endDate = param.getEndDate();
            // Without an end date there is no time cutoff; with one, an end date of day D becomes
            // D 23:59:59.999, so entries on D itself count.
            if (endDate != null && !endDate.isEmpty()) {
                filters.add(new QFilter("biztime", QCP.less_equals,
                        DateUtils.getDayEndTime(new SimpleDateFormat("yyyy-MM-dd").parse(endDate))));
            }
        } catch (ParseException e) {
            // A malformed date string becomes a KDBizException carrying the parser's message.
            throw new KDBizException(e.getMessage());
        }
        String selects = "org,material,auxpty,warehouse,location,lotnum lotnumber,project,invtype,invstatus,"
                + "ownertype,owner,keepertype,keeper,producedate,expirydate,baseunit,unit,baseqty,qty";
        DataSet records = QueryServiceHelper.queryDataSet("ImReportQueryHelper.query", INV_ACC, selects,
                filters.toArray(new QFilter[0]), null);
        // baseqty keeps its own name in the result, while the summed qty is renamed qty_bal.
        return records.groupBy(DIMENSIONS).sum("baseqty").sum("qty", "qty_bal").finish();
    }
}
