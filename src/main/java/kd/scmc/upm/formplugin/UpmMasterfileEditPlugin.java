/*
 * Shows a master file's movement history in its "entryentity" grid. initialize scans that entry's
 * fields for names ending in "_t" and keeps their base names; afterLoadData queries upm_movetrack
 * for exactly those base names, filtered by this master file's id. Each track row then becomes an
 * entry row, with every column copied into the matching "_t" field, so entry field names must
 * mirror movetrack field names plus "_t".
 */
package kd.scmc.upm.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpmMasterfileEditPlugin extends AbstractBasePlugIn {
    
    /**
     * Base names of tracked fields, e.g. entry field billno_t is stored as billno; filled once per
     * plugin instance in initialize.
     */
    private Set<String> trackProps = new HashSet<>();
    
    @Override
    public void initialize() {
        super.initialize();
        
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("upm_masterfile");
        EntryProp entryProp = (EntryProp)mainEntityType.getProperty("entryentity");
        EntryType entryType = (EntryType)entryProp.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryItemProps = entryType.getProperties();
        for (IDataEntityProperty entryItemProp : entryItemProps) {
            String propName = entryItemProp.getName();
            if (propName.endsWith("_t")) {
                trackProps.add(propName.substring(0, propName.length() - "_t".length()));
            }
        }
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        Object masterfileId = this.getModel().getValue("id");
        String selectors = String.join(",", trackProps);
        QFilter filter = new QFilter("masterfileid", "=", masterfileId);
        // Sorted by id ascending, so entry rows follow the order in which tracks were recorded.
        DynamicObjectCollection tracks = QueryServiceHelper.query("upm_movetrack", selectors, new QFilter[] {filter}, "id");
        // Existing rows are cleared first so a reload doesn't stack old history under the new.
        model.deleteEntryData("entryentity");
        if (!(tracks == null || tracks.isEmpty())) {
            int[] newRows = model.batchCreateNewEntryRow("entryentity", tracks.size());
            // Each new row index is used both as the track index and the entry row index; this
            // lines up because the entry was just emptied, so new rows start at 0.
            for (int index : newRows) {
                DynamicObject row = tracks.get(index);
                for (String prop : trackProps) {
                    model.setValue(prop + "_t", row.get(prop), index);
                }
            }
        }
        // Clears the change flag so the filled history isn't treated as unsaved user edits.
        model.setDataChanged(false);
    }
}
