/*
 * Registers UpmActionFormCfgSaveValidator on the save operation for action form configurations
 * after the base class has added its own validators.
 */
package kd.scmc.upm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.upm.opplugin.validator.UpmActionFormCfgSaveValidator;

public class UpmActionFormCfgSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UpmActionFormCfgSaveValidator());
    }
}
