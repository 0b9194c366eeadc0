// Stand-in of the host platform: a combo field; its values come from the metadata.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    private List<String> values = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<String> getValues() {
        return values;
    }

    /** The caption of the item with this value; the metadata's combos are captioned by their values. */
    public String getItemByName(String value) {
        return values.contains(value) ? value : null;
    }
}
