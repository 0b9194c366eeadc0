// Stand-in of the host platform: compare types of filter columns with a constant value.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    CURRENTUSER("currentuser");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
