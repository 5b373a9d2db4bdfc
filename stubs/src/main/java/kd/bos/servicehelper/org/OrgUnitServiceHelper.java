// Stand-in of the host platform's API (not the real platform): organisation relations, read from
// the in-memory store:
//  - host_orgrelation rows {fromorg, fromview, toorg, toview}: org fromorg (in view type fromview,
//    e.g. "05") is related to org toorg (in view type toview, e.g. "04"); an org belongs to the
//    view types it appears with;
//  - bos_org objects: "company" is the org's company, "parent" its parent org (departments).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrgUnitServiceHelper {
    private static final String RELATION = "host_orgrelation";

    private OrgUnitServiceHelper() {
    }

    /** The orgs of view toView that org orgId (of view fromView, "" for any) is related to. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
        return getAllToOrg(fromView, toView, orgId, false);
    }

    /** As above; with includeSelf the org itself comes first when it belongs to view toView. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        Set<Long> ids = new LinkedHashSet<>();
        if (includeSelf && orgId != null && inView(orgId, toView)) {
            ids.add(orgId);
        }
        for (DynamicObject r : Store.get().all(RELATION)) {
            if (orgId != null && r.getLong("fromorg") == orgId && matches(r, "fromview", fromView)
                    && matches(r, "toview", toView)) {
                ids.add(r.getLong("toorg"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The orgs of view fromView related to org orgId of view toView. */
    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView) {
        return getFromOrgs(toView, orgId, fromView, false);
    }

    /** As above; with includeSelf the org itself comes first when it belongs to view fromView. */
    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView, boolean includeSelf) {
        Set<Long> ids = new LinkedHashSet<>();
        if (includeSelf && orgId != null && inView(orgId, fromView)) {
            ids.add(orgId);
        }
        for (DynamicObject r : Store.get().all(RELATION)) {
            if (orgId != null && r.getLong("toorg") == orgId && matches(r, "toview", toView)
                    && matches(r, "fromview", fromView)) {
                ids.add(r.getLong("fromorg"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Every org that belongs to the view type. */
    public static List<Long> getAllOrgByViewNumber(String view, boolean includeDisabled) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject r : Store.get().all(RELATION)) {
            if (matches(r, "fromview", view)) {
                ids.add(r.getLong("fromorg"));
            }
            if (matches(r, "toview", view)) {
                ids.add(r.getLong("toorg"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The org's company (id, number, name), or null when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyCompany) {
        DynamicObject org = orgId == null ? null : Store.get().find("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("id", company.getLong("id"));
        m.put("number", company.getString("number"));
        m.put("name", company.getString("name"));
        return m;
    }

    /** The orgs (departments) whose parent is one of orgIds; with includeSub, theirs too, and so on. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
        Set<Long> parents = new LinkedHashSet<>(orgIds);
        Set<Long> found = new LinkedHashSet<>();
        boolean grew = true;
        while (grew) {
            grew = false;
            for (DynamicObject o : Store.get().all("bos_org")) {
                long id = o.getLong("id");
                if (!found.contains(id) && parents.contains(o.getLong("parent"))) {
                    found.add(id);
                    if (includeSub) {
                        parents.add(id);
                        grew = true;
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }

    private static boolean inView(Long orgId, String view) {
        return getAllOrgByViewNumber(view, true).contains(orgId);
    }

    private static boolean matches(DynamicObject relation, String field, String view) {
        return view == null || view.isEmpty() || view.equals(relation.getString(field));
    }
}
