/*
 * Mutable holder for the report's query parameters, read by ImReportQueryHelper.query. There
 * endDate is yyyy-MM-dd text, qFilter an extra condition and orgIds the org list. A null endDate,
 * qFilter or org list adds no condition.
 */
package kd.scmc.im.report.algox.util;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 时点库存查询参数：开始、结束日期（yyyy-MM-dd），即时库存过滤条件，库存组织
 */
public class ReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String beginDate;
    private String endDate;
    private QFilter qFilter;
    private List<Long> orgIds;

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
