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
}
