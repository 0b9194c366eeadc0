// Stand-in of the host platform: the design-time metadata of an entity: its items, one per
// field (entries' fields too), built from the stand-in's metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(MainEntityType type) {
        // Only basedata, text and combo properties get a field kind of their own in this stub,
        // unlike the platform with its many field kinds; any other property becomes a plain Field
        // that builds a FieldEdit.
        for (IDataEntityProperty p : type.getAllFields().values()) {
            Field<?> field;
            if (p instanceof BasedataProp) {
                field = new BasedataField();
                ((BasedataField)field).setBaseEntityId(((BasedataProp)p).getBaseEntityId());
            } else if (p instanceof TextProp) {
                field = new TextField();
            } else if (p instanceof ComboProp) {
                field = new Field<>(ComboEdit::new);
            } else {
                field = new Field<>(FieldEdit::new);
            }
            field.setId(p.getName());
            field.setKey(p.getName());
            items.add(field);
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
