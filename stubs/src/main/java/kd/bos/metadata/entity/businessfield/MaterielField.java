// Stand-in of the host platform: a material field of design-time metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.MaterielEdit;

public class MaterielField extends BasedataField {

    public MaterielField() {
        super(MaterielEdit::new);
    }
}
