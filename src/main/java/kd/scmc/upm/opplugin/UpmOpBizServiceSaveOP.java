/*
 * Registers UpmOpBizServiceSaveValidator on the operation business service save operation, after
 * the base class has added its own validators.
 */
package kd.scmc.upm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.upm.opplugin.validator.UpmOpBizServiceSaveValidator;

public class UpmOpBizServiceSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UpmOpBizServiceSaveValidator());
    }
}
