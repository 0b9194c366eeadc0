// Stand-in of the host platform: a basedata field of design-time metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataEdit> {

    private String baseEntityId;

    public BasedataField() {
        super(BasedataEdit::new);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
