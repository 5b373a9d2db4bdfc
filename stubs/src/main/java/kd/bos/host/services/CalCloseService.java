// Stand-in of another application's service (fi/cal CalCloseService; not the real one): the
// close dates of accounting orgs, read from the in-memory store: cal_closeaccount objects
// {org, closedate}; the latest date of each org is its close date.
package kd.bos.host.services;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class CalCloseService {

    /** The close date of each given org that has one, by org id. */
    public Map<Long, Date> getAcctOrgCloseDate(Set<Long> orgIds) {
        Map<Long, Date> dates = new HashMap<>();
        for (DynamicObject close : Store.get().all("cal_closeaccount")) {
            long org = Values.toLong(close.values().get("org"));
            Date date = close.getDate("closedate");
            if (orgIds.contains(org) && date != null && (dates.get(org) == null || date.after(dates.get(org)))) {
                dates.put(org, date);
            }
        }
        return dates;
    }
}
