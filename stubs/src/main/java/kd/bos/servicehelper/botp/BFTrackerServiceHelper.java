// Stand-in of the host platform's API (not the real platform): the bill-link tracker. Links are
// read from the link fields the stored bills carry (srcbillentity + srcbillid on the header or on
// entry rows).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BFTrackerServiceHelper {

    /** Each stored bill's tree of upstream bills, by bill id. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirtySource) {
        // onlyDirtySource is ignored here, so every stored link is followed whatever its value.
        Map<Long, BFRowLinkUpNode> nodes = new HashMap<>();
        for (Long id : billIds) {
            DynamicObject bill = Store.get().find(entity, id);
            if (bill != null) {
                BFRowLinkUpNode node = new BFRowLinkUpNode(TableDefine.ofEntity(entity).getTableId());
                Set<String> seen = new LinkedHashSet<>();
                seen.add(entity + "#" + id);
                addSources(node, bill, seen);
                nodes.put(id, node);
            }
        }
        return nodes;
    }

    private static void addSources(BFRowLinkUpNode node, DynamicObject bill, Set<String> seen) {
        Set<String> links = new LinkedHashSet<>();
        collectLinks(bill, links);
        for (String link : links) {
            if (!seen.add(link)) {
                continue;
            }
            String[] p = link.split("#", 2);
            BFRowLinkUpNode source = new BFRowLinkUpNode(TableDefine.ofEntity(p[0]).getTableId());
            node.sourceNodes().add(source);
            DynamicObject src = Store.get().find(p[0], p[1]);
            if (src != null) {
                addSources(source, src, seen);
            }
        }
    }

    /** The stored bills linked below these bills, by entity: target entity -> bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Set<String> sources = new HashSet<>();
        for (Long id : billIds) {
            sources.add(entity + "#" + id);
        }
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String target : Store.get().entities()) {
            for (DynamicObject bill : Store.get().all(target)) {
                Set<String> links = new LinkedHashSet<>();
                collectLinks(bill, links);
                links.retainAll(sources);
                if (!links.isEmpty()) {
                    targets.computeIfAbsent(bill.getDataEntityType().getName(), k -> new HashSet<>())
                            .add(Values.toLong(bill.getPkValue()));
                }
            }
        }
        return targets;
    }

    /** The bills these bills were made from, by entity: source entity -> bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Long id : billIds) {
            DynamicObject bill = Store.get().find(entity, id);
            Set<String> links = new LinkedHashSet<>();
            if (bill != null) {
                collectLinks(bill, links);
            }
            for (String link : links) {
                String[] p = link.split("#", 2);
                sources.computeIfAbsent(p[0], k -> new HashSet<>()).add(Values.toLong(p[1]));
            }
        }
        return sources;
    }

    /**
     * The rows made from these source entry rows: one node per source row, its target nodes the
     * stored rows whose srcbillentity and srcbillentryid name it (the option is not used).
     */
    public static java.util.List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadLinkDownNodes(String entity,
            String entryKey, Long[] billIds, Long[] entryIds, kd.bos.dataentity.OperateOption option) {
        Long mainTable = TableDefine.ofEntity(entity).getTableId();
        Long table = TableDefine.ofEntity(entity + "." + entryKey).getTableId();
        Set<Long> wanted = new HashSet<>(java.util.Arrays.asList(entryIds));
        java.util.List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> nodes = new java.util.ArrayList<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.get().find(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                Long rowId = Values.toLong(row.getPkValue());
                if (!wanted.contains(rowId)) {
                    continue;
                }
                kd.bos.entity.botp.runtime.BFRowLinkDownNode node = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(
                        new kd.bos.entity.botp.runtime.BFRowId(table, billId, rowId, mainTable));
                for (String target : Store.get().entities()) {
                    for (DynamicObject t : Store.get().all(target)) {
                        for (Map.Entry<String, Object> e : t.values().entrySet()) {
                            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                                continue;
                            }
                            for (DynamicObject tRow : (DynamicObjectCollection) e.getValue()) {
                                if (entity.equals(Values.str(tRow.values().get("srcbillentity")))
                                        && Values.toLong(tRow.values().get("srcbillentryid")) == rowId) {
                                    kd.bos.entity.botp.runtime.BFRowId tId = new kd.bos.entity.botp.runtime.BFRowId(
                                            TableDefine.ofEntity(t.getDataEntityType().getName() + "." + e.getKey())
                                                    .getTableId(),
                                            Values.toLong(t.getPkValue()), Values.toLong(tRow.getPkValue()),
                                            TableDefine.ofEntity(t.getDataEntityType().getName()).getTableId());
                                    node.getTNodes().put(tId, new kd.bos.entity.botp.runtime.BFRowLinkDownNode(tId));
                                }
                            }
                        }
                    }
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static void collectLinks(DynamicObject obj, Set<String> links) {
        String srcEntity = Values.str(obj.values().get("srcbillentity"));
        long srcId = Values.toLong(obj.values().get("srcbillid"));
        if (srcEntity != null && !srcEntity.isEmpty() && srcId != 0L) {
            links.add(srcEntity + "#" + srcId);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collectLinks(row, links);
                }
            }
        }
    }
}
