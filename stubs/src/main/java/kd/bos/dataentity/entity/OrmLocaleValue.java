// Stand-in of the host platform: a multi-language value (one language here).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {

    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
