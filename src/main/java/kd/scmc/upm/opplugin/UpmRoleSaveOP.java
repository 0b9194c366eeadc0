/*
 * Registers UpmRoleSaveValidator on the role save operation; the superclass hook is not called
 * first.
 */
package kd.scmc.upm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.upm.opplugin.validator.UpmRoleSaveValidator;

public class UpmRoleSaveOP extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new UpmRoleSaveValidator());
	}
}
