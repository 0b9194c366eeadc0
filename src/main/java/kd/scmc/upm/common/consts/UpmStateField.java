/*
 * Mutable holder that names, for one master relation, which master-file fields hold the main and
 * secondary statuses, and gives the status ID for each. The three-argument constructor keeps the
 * default field keys MAINSTATUS and SECONDARYSTATUS. The five-argument constructor replaces both
 * names.
 */
package kd.scmc.upm.common.consts;

public class UpmStateField {

    /**
     * IDs are primitive long, so an unset value reads as 0, never null.
     */
    private long masterRelationId;
    private String mainStateField = UpmMasterfileConst.MAINSTATUS;
    private long mainStateId;
    private String secondaryStateField = UpmMasterfileConst.SECONDARYSTATUS;
    private long secondaryStateId;

    /**
     * Field names stay at their defaults, so new UpmStateField(r, m, s).getMainStateField()
     * returns "mainstatus".
     */
    public UpmStateField(long masterRelationId, long mainStateId, long secondaryStateId) {
        this.masterRelationId = masterRelationId;
        this.mainStateId = mainStateId;
        this.secondaryStateId = secondaryStateId;
    }

    /**
     * Both names are stored as given, with no check, so a null argument is kept as null.
     */
    public UpmStateField(long masterRelationId, String mainStateField, long mainStateId, String secondaryStateField, long secondaryStateId) {
        this.masterRelationId = masterRelationId;
        this.mainStateField = mainStateField;
        this.mainStateId = mainStateId;
        this.secondaryStateField = secondaryStateField;
        this.secondaryStateId = secondaryStateId;
    }

    public long getMasterRelationId() {
        return masterRelationId;
    }

    public void setMasterRelationId(long masterRelationId) {
        this.masterRelationId = masterRelationId;
    }

    public String getMainStateField() {
        return mainStateField;
    }

    public void setMainStateField(String mainStateField) {
        this.mainStateField = mainStateField;
    }

    public String getSecondaryStateField() {
        return secondaryStateField;
    }

    public void setSecondaryStateField(String secondaryStateField) {
        this.secondaryStateField = secondaryStateField;
    }

    public long getMainStateId() {
        return mainStateId;
    }

    public void setMainStateId(long mainStateId) {
        this.mainStateId = mainStateId;
    }

    public long getSecondaryStateId() {
        return secondaryStateId;
    }

    public void setSecondaryStateId(long secondaryStateId) {
        this.secondaryStateId = secondaryStateId;
    }
}
