// Stand-in of the host platform: the form engine. It opens forms (plug-ins from the metadata,
// the parent's first) through their lifecycle events, keeps the open forms as a stack, closes
// them with the parent's closedCallBack, and prints what happens for the console.
package standin;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Drives a form through a fixed event order and keeps the open forms on a shared static stack.
 * open builds a FormView from the merged metadata and creates the plug-ins listed under plugins,
 * or under listPlugins for a list that has a bill form id. It fires initialize, registerListener
 * and preOpenForm, and pushes the view only if preOpenForm was not cancelled. A list stops after
 * initList. Any other form runs loadCustomControlMetas and getEntityType, loads the record by pk
 * or builds a new one, fires the create-or-load and bind events, and clears the changed flag. A
 * RuntimeException after the push takes the view off the stack and is rethrown. close fires
 * beforeClosed, removes the view and passes returnData to the caller's closedCallBack. show and
 * the describe methods turn records into console text.
 */
public final class Forms {

    private static final Deque<FormView> STACK = new ArrayDeque<>();
    private static PrintStream out = System.out;

    private Forms() {
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void say(String text) {
        out.println(text);
    }

    public static FormView current() {
        return STACK.peek();
    }

    public static void reset() {
        STACK.clear();
    }

    /** Opens a form; null when a plug-in refused it in preOpenForm; a form whose opening fails is closed again. */
    public static FormView open(FormShowParameter p) {
        p.setCustomParams(params(p));
        String given = p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams();
        boolean list = p instanceof ListShowParameter && ((ListShowParameter)p).getBillFormId() != null;
        String entity = list ? ((ListShowParameter)p).getBillFormId() : p.getFormId();
        JSONObject def = Meta.def(entity);
        FormView v = new FormView(p, def, entity, list);
        JSONArray names = def == null ? null : def.getJSONArray(list ? "listPlugins" : "plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            AbstractFormPlugin plugin = (AbstractFormPlugin)instance((String)name);
            plugin.setView(v);
            v.plugins.add(plugin);
        }
        v.type = def == null ? new MainEntityType(entity) : Meta.type(entity);
        v.fire(AbstractFormPlugin::initialize);
        v.fire(pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            say("not opened " + p.getFormId() + ": " + pre.getCancelMessage());
            return null;
        }
        STACK.push(v);
        String shown = list ? "" : def == null ? " " + p.getCustomParams() : "dynamic".equals(def.getString("type")) ? given : "";
        say("opened " + (list ? "list " + entity : p.getFormId()) + shown
            + (p.getStatus() == OperationStatus.VIEW ? " (view)" : ""));
        try {
            if (list) {
                v.initList();
                v.open = true;
                return v;
            }
            LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
            v.fire(pl -> pl.loadCustomControlMetas(metas));
            layout(v, metas.getItems());
            GetEntityTypeEventArgs types = new GetEntityTypeEventArgs(v.type);
            v.fire(pl -> pl.getEntityType(types));
            if (types.getNewEntityType() != null) {
                v.type = types.getNewEntityType();
            }
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter)p).getPkId() : null;
            DynamicObject data = pk == null ? null : Store.get().loadRef(entity, pk);
            if (pk != null && data == null) {
                throw new IllegalArgumentException("No " + entity + " #" + pk);
            }
            if (data == null) {
                data = newRecord(v.type, entity);
            }
            v.model = new FormModel(v, data);
            if (pk == null) {
                v.fire(pl -> pl.afterCreateNewData(new EventObject(v)));
            } else {
                v.fire(pl -> pl.afterLoadData(new EventObject(v)));
            }
            v.fire(pl -> pl.beforeBindData(new EventObject(v)));
            v.fire(pl -> pl.afterBindData(new EventObject(v)));
            v.updateView();
            v.model.setDataChanged(false);
            v.open = true;
        } catch (RuntimeException e) {
            STACK.remove(v);
            say("closed " + v.formId());
            throw e;
        }
        p.setCustomParams(params(p));
        return v;
    }

    /** Controls a plug-in laid out: a blank "visible" hides one, a "lock" with "new" locks it (a new form). */
    private static void layout(FormView v, List<?> items) {
        for (Object o : items) {
            Map<?, ?> c = (Map<?, ?>)o;
            String key = (String)c.get("key");
            if ("".equals(c.get("visible"))) {
                v.setVisible(false, key);
            }
            if (String.valueOf(c.get("lock")).contains("new")) {
                v.setEnable(false, key);
            }
            if (c.get("items") instanceof List) {
                layout(v, (List<?>)c.get("items"));
            }
        }
    }

    /** The custom params as the host hands them on: JSON, whole numbers as Long (as the host's ids are). */
    private static JSONObject params(FormShowParameter p) {
        return (JSONObject)Values.longs(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
    }

    /** A new record with the host's defaults of a new data package: billstatus/status A, enable 1. */
    public static DynamicObject newRecord(DynamicObjectType type, String entity) {
        DynamicObject data = new DynamicObject(type);
        for (String[] d : new String[][] {{"billstatus", "A"}, {"status", "A"}, {"enable", "1"}}) {
            if (type.getProperty(d[0]) != null && Store.stored(entity)) {
                data.set(d[0], d[1]);
            }
        }
        return data;
    }

    public static void close(FormView v) {
        BeforeClosedEvent e = new BeforeClosedEvent(v);
        v.fire(pl -> pl.beforeClosed(e));
        STACK.remove(v);
        say("closed " + v.formId());
        CloseCallBack cb = v.param.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin)cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(v, cb.getActionId(), v.returnData));
        }
    }

    static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    // ---- showing values

    /** A value as the console shows it: a record by its number (or name, or id). */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject)v;
            for (String key : new String[] {"number", "billno", "name"}) {
                if (d.getDataEntityType().getProperty(key) != null && !d.getString(key).isEmpty()) {
                    return d.getString(key);
                }
            }
            return "#" + d.getPkValue();
        } else if (v instanceof Date) {
            return Values.formatDate((Date)v);
        } else if (v instanceof Collection && !(v instanceof JSONArray)) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>)v) {
                items.add(o instanceof DynamicObject && ((DynamicObject)o).containsProperty("fbasedataid")
                    ? show(((DynamicObject)o).get("fbasedataid")) : show(o));
            }
            return items.toString();
        } else if (v instanceof Map || v instanceof Object[]) {
            return JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    /** A record's fields, entries and a basedata field's registered id property left out. */
    public static String describe(DynamicObject obj) {
        StringBuilder sb = new StringBuilder("id=" + obj.getPkValue());
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String ref = p.getName().endsWith("_id") ? p.getName().substring(0, p.getName().length() - 3) : null;
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !(obj.getDataEntityType().getProperty(ref) instanceof BasedataProp)) {
                Object v = obj.get(p.getName());
                if (v != null && !"".equals(v)) {
                    sb.append(", ").append(p.getName()).append('=').append(show(v));
                }
            }
        }
        return sb.toString();
    }

    /** The values of a form: header fields, then each entry's rows. */
    public static String describeForm(FormView v) {
        DynamicObject data = v.model.getDataEntity();
        StringBuilder sb = new StringBuilder(describe(data));
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                sb.append('\n').append(describeEntry(v, p.getName()));
            }
        }
        return sb.toString();
    }

    public static String describeEntry(FormView v, String entry) {
        StringBuilder sb = new StringBuilder(entry + ": " + v.model.getEntryRowCount(entry) + " rows");
        EntryGrid grid = v.getControl(entry);
        int i = 0;
        for (DynamicObject row : v.model.getEntryEntity(entry)) {
            sb.append("\n  [").append(i).append("] ").append(describe(row));
            i++;
        }
        if (grid != null && grid.getSelectRows().length > 0) {
            sb.append("\n  selected ").append(java.util.Arrays.toString(grid.getSelectRows()));
        }
        return sb.toString();
    }
}
