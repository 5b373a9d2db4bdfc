// Stand-in of the host platform's API (not the real platform): a write-back rule as the plug-in
// sees it: source = the upstream bill written back to, target = the bill being operated on.
package kd.bos.entity.botp;

public class WriteBackRuleElement {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public WriteBackRuleElement(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
