/*
 * Finds the accounting-book currency settings for an organization. It resolves the organization's
 * company, falls back to the organization itself, and reads one bd_accountbooks record for that
 * id.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织的本位币与汇率表
 */
public class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * 取组织所属公司主账簿的本位币（baseCurrencyID）和汇率表（exchangeRateTableID），无账簿返回null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.TRUE, Boolean.TRUE);
        // When no company map comes back, the organization's own id is used to find the book.
        Object bookOrg = company == null ? orgId : company.get("id");
        DynamicObject book = QueryServiceHelper.queryOne("bd_accountbooks", "basecurrency,exratetable",
                new QFilter[] { new QFilter("org", "=", bookOrg) });
        if (book == null) {
            return null;
        }
        // Keys are fixed strings that callers look up by name; both values are ids.
        Map<String, Long> result = new HashMap<>(2);
        result.put("baseCurrencyID", book.getLong("basecurrency"));
        result.put("exchangeRateTableID", book.getLong("exratetable"));
        return result;
    }
}
