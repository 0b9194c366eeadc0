// Stand-in of the host platform: an open form: its plug-ins, model, controls and their state,
// page cache, and, for a list, its rows and selection. The console prints what it shows.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private static int pages;

    final FormShowParameter param;
    final JSONObject def;
    final String entity;
    final boolean list;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    MainEntityType type;
    FormModel model;
    Object returnData;
    boolean open;
    private final String pageId = "page" + (++pages);
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Control> index = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private List<DynamicObject> listRows = new ArrayList<>();
    private final List<Integer> listSelected = new ArrayList<>();
    private FilterContainerInitArgs filterColumns;

    FormView(FormShowParameter param, JSONObject def, String entity, boolean list) {
        this.param = param;
        this.def = def;
        this.entity = entity;
        this.list = list;
    }

    public String formId() {
        return param.getFormId();
    }

    public boolean isList() {
        return list;
    }


    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** Calls an event on each plug-in, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormModel model() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && !controls.containsKey(key)) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            if (model != null) {
                fire(pl -> pl.onGetControl(e));
            }
            c = e.getControl() != null ? e.getControl() : index.containsKey(key) ? index.get(key) : newControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
            }
            controls.put(key, c);
        }
        return (T)c;
    }

    private Control newControl(String key) {
        if (list && "billlistap".equals(key)) {
            return new BillList();
        }
        IDataEntityProperty p = type == null ? null : (model != null ? model.getProperty(key) : type.findProperty(key));
        if (p instanceof EntryProp) {
            return new EntryGrid();
        } else if (p instanceof BasedataProp) {
            return p instanceof MaterielProp ? new MaterielEdit() : new BasedataEdit();
        } else if (p instanceof ComboProp) {
            return new ComboEdit();
        } else if (p != null) {
            return new TextEdit();
        }
        JSONArray listed = def == null ? null : def.getJSONArray("controls");
        if (listed != null && listed.contains(key + ":filtergrid")) {
            return new FilterGrid();
        }
        return listed != null && listed.contains(key) ? new Container() : null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        Forms.say("visible " + String.join(",", keys) + " = " + visible);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        Forms.say("enable " + String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
        Forms.say("enable " + String.join(",", keys) + " row " + row + " = " + enable);
    }

    /** A field or control can be used unless the form is opened to view, or it, or its cell in the row, was disabled. */
    public boolean isEnabled(String key, int row) {
        return param.getStatus() != OperationStatus.VIEW && enabled.getOrDefault(key, true) && enabled.getOrDefault(key + "#" + row, true);
    }

    @Override
    public void updateView() {
        for (IDataEntityProperty p : model == null ? new ArrayList<IDataEntityProperty>() : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                updateView(p.getName());
            }
        }
    }

    @Override
    public void updateView(String key) {
        if (model != null && model.getDataEntityType().getProperty(key) instanceof EntryProp) {
            List<RowDataEntity> rows = new ArrayList<>();
            int i = 0;
            for (DynamicObject row : model.getEntryEntity(key)) {
                rows.add(new RowDataEntity(i++, row));
            }
            ((EntryGrid)getControl(key)).bindData(rows);
        }
    }

    /** Binds one row of an entry again. */
    @Override
    public void updateView(String key, int row) {
        if (row >= 0 && row < model.getEntryRowCount(key)) {
            ((EntryGrid)getControl(key)).bindData(List.of(new RowDataEntity(row, model.getEntryRowEntity(key, row))));
        }
    }

    /** Controls built at run time become known by key; a plug-in's onGetControl still goes first. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control c : items) {
            index.put(c.getKey(), c);
            controls.remove(c.getKey());
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // This stub opens the form at once, inside this call, so its plug-ins run before showForm
        // returns; on the platform, showForm only asks the client to open the form, which happens
        // after the current request ends.
        Forms.open(parameter);
    }

    /** The stand-in shows what a view does at once: nothing is left to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showTipNotification(String message) {
        Forms.say("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Forms.say("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Forms.say("success: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Forms.say("returns " + Forms.show(data));
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    void valueChanged(String entry, String key, int row, Object value) {
        if (open) {
            Forms.say((entry == null ? "" : entry + "[" + row + "].") + key + " = " + Forms.show(value));
        }
    }

    // ---- operations

    /** Runs an operation of the form: beforeDoOperation, the operation service, afterDoOperation. */
    public OperationResult invokeOperation(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(pl -> pl.beforeDoOperation(before));
        if (before.isCancel()) {
            Forms.say("op " + key + " cancelled");
            return null;
        }
        JSONObject ops = def == null ? null : def.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(key);
        OperationResult result = new OperationResult();
        if (op != null && !"donothing".equals(op.getString("type"))) {
            DynamicObject[] objs = list ? Store.get().load(entity, selectedIds()).toArray(new DynamicObject[0])
                : new DynamicObject[] {model.getDataEntity()};
            result = Operations.execute(key, entity, objs, operate.getOption());
            Forms.say("op " + key + ": " + result);
            if (list) {
                refreshList();
            } else if (result.isSuccess() && !"delete".equals(op.getString("type"))) {
                model.setDataChanged(false);
            }
        } else {
            Forms.say("op " + key);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        fire(pl -> pl.afterDoOperation(after));
        return result;
    }

    // ---- lists

    void initList() {
        List<String> names = new ArrayList<>(Meta.type(entity).getAllFields().keySet());
        names.addAll(Arrays.asList("creator.number", "createtime"));
        filterColumns = new FilterContainerInitArgs(names);
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin)pl).filterContainerInit(filterColumns);
            }
        });
        refreshList();
    }

    /** The list's filters: the show parameter's, the plug-ins' setFilter, the metadata's ("listFilters": field to
     *  filter constant parser) and the filter panel's defaults. */
    private List<QFilter> listFilters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter)param).getListFilterParameter().all());
        SetFilterEvent e = new SetFilterEvent(this);
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin)pl).setFilter(e);
            }
        });
        filters.addAll(e.getCustomQFilters());
        JSONObject parsers = def == null ? null : def.getJSONObject("listFilters");
        for (String field : parsers == null ? new JSONObject().keySet() : parsers.keySet()) {
            QFilter f = ((AbstractFilterContantParser)Forms.instance(parsers.getString(field))).parse(new FilterContantParserArgs(field));
            if (f != null) {
                filters.add(f);
            }
        }
        for (CommonFilterColumn c : filterColumns.getColumns().values()) {
            if ("currentuser".equals(c.getConstantDefaultValue())) {
                filters.add(new QFilter(c.getFieldName().split("\\.")[0], "=", RequestContext.get().getCurrUserId()));
            }
        }
        return filters;
    }

    public void refreshList() {
        listRows = Query.objects(entity, listFilters().toArray(new QFilter[0]), "id");
        listSelected.clear();
        StringBuilder sb = new StringBuilder("rows of " + entity + ": " + listRows.size());
        for (int i = 0; i < listRows.size(); i++) {
            sb.append("\n  [").append(i).append("] ").append(Forms.describe(listRows.get(i)));
        }
        Forms.say(sb.toString());
    }

    public List<DynamicObject> listRows() {
        return listRows;
    }

    public void selectListRows(int... rows) {
        listSelected.clear();
        for (int r : rows) {
            listSelected.add(r);
        }
    }

    private List<Object> selectedIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : selectedListRows()) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids;
    }

    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i : listSelected) {
            DynamicObject obj = listRows.get(i);
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            row.setNumber(text(obj, "number"));
            row.setName(text(obj, "name"));
            row.setBillNo(text(obj, "billno"));
            rows.add(row);
        }
        return rows;
    }

    private static String text(DynamicObject obj, String key) {
        return obj.getDataEntityType().getProperty(key) == null ? null : obj.getString(key);
    }

}
