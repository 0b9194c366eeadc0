// Stand-in of the host platform: the layout of a field in a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field<?> field;
    private boolean fireUpdEvt;
    private boolean f7MultipleSelect;
    private boolean quickAddNew;
    private LocaleString width;
    private String visible;
    private String lock;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** The statuses the field shows in, comma separated; blank hides it. */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The statuses the field is locked in, comma separated. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("type", field == null ? null : field.getClass().getSimpleName());
        map.put("fireUpdEvt", fireUpdEvt);
        map.put("f7MultipleSelect", f7MultipleSelect);
        map.put("quickAddNew", quickAddNew);
        map.put("width", width == null ? null : width.getLocaleValue());
        map.put("visible", visible);
        map.put("lock", lock);
        map.put("mustInput", field != null && field.isMustInput());
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Control edit = field.buildServerEditor();
        edit.setKey(getKey());
        return edit;
    }
}
