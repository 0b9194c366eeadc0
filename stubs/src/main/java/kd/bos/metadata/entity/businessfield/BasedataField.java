// Stand-in of the host platform: a basedata field of design-time metadata.
package kd.bos.metadata.entity.businessfield;

import java.util.function.Supplier;

import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataEdit> {

    private String baseEntityId;
    private String displayProp;

    public BasedataField() {
        super(BasedataEdit::new);
    }

    protected BasedataField(Supplier<BasedataEdit> editor) {
        super(editor);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
