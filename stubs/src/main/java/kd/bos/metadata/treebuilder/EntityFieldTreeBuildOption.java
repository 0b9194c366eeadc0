// Stand-in of the host platform: which properties a field tree of an entity offers.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityFieldTreeBuildOption {

    private boolean includeBDPropPK;
    private boolean includeBDRefProp;
    IDataEntityProperty matchedProperty;
    final List<Class<?>> invalidClassTypes = new ArrayList<>();

    /** Whether a basedata field offers its record's id ("field.id"); the stand-in offers none. */
    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    /** Whether a basedata field offers its record's fields ("field.number"); the stand-in offers none. */
    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    /** Only fields of that property's kind are offered; null offers all. */
    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    /** Fields of these kinds are never offered. */
    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }
}
