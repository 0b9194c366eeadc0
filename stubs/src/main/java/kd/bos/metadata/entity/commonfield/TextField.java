// Stand-in of the host platform: a text field of design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.TextEdit;

public class TextField extends Field<TextEdit> {

    public TextField() {
        super(TextEdit::new);
    }
}
