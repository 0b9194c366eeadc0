// Stand-in of the host platform: a plug-in of an entity's import (its importdata operation).
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    /** Before the bills are saved; a plug-in may change them or remove them from the list. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
