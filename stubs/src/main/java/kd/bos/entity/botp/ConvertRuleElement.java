// Stand-in of the host platform's API (not the real platform): a conversion rule's description,
// read from the bindings file's "convertRules" section (ConvertMetaServiceHelper).
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean enabled;
    private final boolean defRule;

    public ConvertRuleElement(String id, String source, String target, boolean enabled, boolean defRule) {
        this.id = id;
        this.sourceEntityNumber = source;
        this.targetEntityNumber = target;
        this.enabled = enabled;
        this.defRule = defRule;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }
}
