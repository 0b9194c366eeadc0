// Stand-in of the host platform: a field of design-time metadata; it builds its editor.
package kd.bos.metadata.entity.commonfield;

import java.util.function.Supplier;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;

public class Field<T extends FieldEdit> extends EntityItem<T> {

    private final Supplier<T> editor;
    private boolean mustInput;

    public Field(Supplier<T> editor) {
        this.editor = editor;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The editor control of the field, under the field's key. */
    public T buildServerEditor() {
        T edit = editor.get();
        edit.setKey(getKey());
        return edit;
    }
}
