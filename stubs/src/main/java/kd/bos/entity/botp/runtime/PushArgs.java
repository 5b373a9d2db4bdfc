// Stand-in of the host platform's API (not the real platform): what a push converts: the rule,
// the source and target entities, the chosen source rows and custom parameters.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String targetEntityNumber;
    private String ruleId;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new LinkedHashMap<>();

    /** The rule names the source entity; the stand-in reads it from there. */
    public void setSourceEntityNumber(String sourceEntityNumber) {
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /** The stand-in checks no rights. */
    public void setHasRight(boolean hasRight) {
    }

    /** The stand-in always reports the rows it could not convert. */
    public void setBuildConvReport(boolean buildConvReport) {
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
