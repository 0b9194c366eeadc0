// Stand-in of the host platform: an item (a field) of an entity's design-time metadata; T is
// the control it builds.
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
