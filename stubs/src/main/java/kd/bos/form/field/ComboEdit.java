// Stand-in of the host platform: the editor of a combo field; it keeps the items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        if (getView() != null) {
            standin.Forms.say("items " + getKey() + ": " + items);
        }
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
