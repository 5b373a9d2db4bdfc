/*
 * Finds the accounting organization that an organization in the given view is linked to.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 业务组织对应的核算组织
 */
public class AccountOrgHelper {

    private AccountOrgHelper() {
    }

    /**
     * 组织（视图viewType，如05库存）委托的核算组织；本身是核算组织时取本身，没有时返回null
     */
    public static DynamicObject getAccountByOrg(Long orgId, String viewType) {
        // Only the first organization returned is used when several exist.
        List<Long> accountOrgs = OrgUnitServiceHelper.getAllToOrg(viewType, "10", orgId, true);
        if (accountOrgs.isEmpty()) {
            return null;
        }
        // Loads the bos_org record through the platform's cache.
        return BusinessDataServiceHelper.loadSingleFromCache(accountOrgs.get(0), "bos_org");
    }
}
