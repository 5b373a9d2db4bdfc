// Stand-in of the host platform's API (not the real platform): what a push converts: the rule,
// the source and target entities, the chosen source rows and custom parameters.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private boolean hasRight = true;
    private boolean buildConvReport;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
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

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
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
