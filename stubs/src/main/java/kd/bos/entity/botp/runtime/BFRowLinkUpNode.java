// Stand-in of the host platform's API (not the real platform): a bill in the tree of its
// upstream (source) bills, as the bill-link tracker builds it from the link fields bills carry.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final Long tableId;
    private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public BFRowLinkUpNode(Long tableId) {
        this.tableId = tableId;
    }

    /** The direct source nodes (the stand-in's own access, for building the tree). */
    public List<BFRowLinkUpNode> sourceNodes() {
        return sourceNodes;
    }

    /** The upstream nodes, at any depth, of the table with that id. */
    public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode s : sourceNodes) {
            if (s.tableId.equals(tableId)) {
                found.add(s);
            }
            found.addAll(s.findSourceNodes(tableId));
        }
        return found;
    }
}
