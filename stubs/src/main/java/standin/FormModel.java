// Stand-in of the host platform: the data model of an open form: its record, the focused row of
// each entry, and propertyChanged/afterAddRow fired to the form's plug-ins.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> current = new HashMap<>();
    private int init;
    private boolean changed;

    public FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored in this stub: the same record, with all its entry
        // rows, comes back either way, whereas on the platform the flag decides whether entry rows
        // are loaded with the record.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType)data.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return ((EntityType)data.getDataEntityType()).findProperty(key);
    }

    /** The entry holding a field, or null for a header field. */
    public String entryOf(String key) {
        String name = key.endsWith("_id") && data.getDataEntityType().getProperty(key) == null
            && getProperty(key) == null ? key.substring(0, key.length() - 3) : key;
        if (data.getDataEntityType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp)p).getItemType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int idx = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return idx < 0 || idx >= rows.size() ? null : rows.get(idx).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        int idx = 0;
        if (entry != null) {
            idx = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            target = getEntryEntity(entry).get(idx);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        changed = true;
        if (!same(old, now)) {
            view.valueChanged(entry, key, idx, now);
            if (init == 0) {
                IDataEntityProperty p = entry == null ? getProperty(key) : target.getDataEntityType().getProperty(key);
                PropertyChangedArgs e = new PropertyChangedArgs(p == null ? getProperty(key) : p,
                    new ChangeData[] {new ChangeData(idx, target, old, now)});
                view.fire(pl -> pl.propertyChanged(e));
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject)a).getPkValue(), ((DynamicObject)b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        int idx = current.getOrDefault(entry, 0);
        return size == 0 ? -1 : Math.min(idx, size - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] idx = new int[count];
        List<RowDataEntity> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            added.add(new RowDataEntity(idx[i], row));
        }
        changed = true;
        if (count > 0) {
            current.put(entry, idx[count - 1]);
            EntryProp ep = (EntryProp)data.getDataEntityType().getProperty(entry);
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(ep, added.toArray(new RowDataEntity[0]));
            view.fire(pl -> pl.afterAddRow(e));
        }
        return idx;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        beginInit();
        try {
            int[] idx = batchCreateNewEntryRow(entry, values.getCount());
            for (Map.Entry<String, List<Object>> column : values.getColumns().entrySet()) {
                for (int i = 0; i < column.getValue().size(); i++) {
                    getEntryEntity(entry).get(idx[i]).set(column.getKey(), column.getValue().get(i));
                }
            }
        } finally {
            endInit();
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        current.remove(entry);
        if (view.getControl(entry) instanceof EntryGrid) {
            ((EntryGrid)view.getControl(entry)).selectRows(new int[0]);
        }
        changed = true;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        changed = true;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }
}
