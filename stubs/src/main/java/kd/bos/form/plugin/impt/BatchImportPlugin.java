// Stand-in of the host platform's API (not the real platform): the base of batch import plug-ins (driven by kd.bos.host.FormHost.importBills).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;

public class BatchImportPlugin {
    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType();
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The host's call of beforeSave. */
    public final void fireBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
