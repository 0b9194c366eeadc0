// Stand-in of the host platform: the console, which plays the host's client. It reads one
// command a line (from the file given as argument, or standard input) and prints what happened.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Console {

    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Console console = new Console();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                console.execute(line);
            }
        }
    }

    /** Runs the lines and gives back what they printed. */
    public String run(String... lines) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        Forms.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                execute(line);
            }
        } finally {
            Forms.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    public void execute(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            command(text);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            // A failure is printed as one error line and the console goes on with the next
            // command. The text is the first message found down the cause chain, or the last
            // exception's if none has one.
            Forms.say("error: " + cause.getMessage());
        }
    }

    private void command(String text) {
        String[] w = text.split("\\s+");
        String rest = text.substring(w[0].length()).trim();
        switch (w[0]) {
            case "login":
                login(w);
                break;
            case "meta":
                Store.get().register(JSON.parseObject(read(rest), com.alibaba.fastjson.parser.Feature.OrderedField));
                Forms.say("meta " + rest);
                break;
            case "data":
                Store.get().loadData(JSON.parseObject(read(rest)));
                Forms.say("data " + rest);
                break;
            case "open":
                open(w);
                break;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(w[1]);
                Forms.open(lp);
                break;
            case "set":
                set(w, text);
                break;
            case "addrow":
                form().model().createNewEntryRow(w[1]);
                Forms.say(Forms.describeEntry(form(), w[1]));
                break;
            case "delrow":
                delrow(w);
                break;
            case "focus":
                form().model().setEntryCurrentRowIndex(w[1], Integer.parseInt(w[2]));
                break;
            case "select":
                select(w);
                break;
            case "click":
                click(w[1]);
                break;
            case "f7":
                f7(w);
                break;
            case "op":
                form().invokeOperation(w[1]);
                break;
            case "hyperlink":
                ((EntryGrid)form().getControl(w[1])).hyperLinkClick(w[2], Integer.parseInt(w[3]));
                break;
            case "rowclick":
                form().model().setEntryCurrentRowIndex(w[1], Integer.parseInt(w[2]));
                ((EntryGrid)form().getControl(w[1])).rowClick(Integer.parseInt(w[2]));
                break;
            case "return":
                doReturn(rest);
                break;
            case "close":
                form().close();
                break;
            case "show":
                show(w);
                break;
            case "query":
                query(w);
                break;
            case "export":
                Forms.say(Transfer.export(w[1]));
                break;
            case "import":
                Transfer.importData(w[1], JSON.parseObject(read(w[2]), com.alibaba.fastjson.parser.Feature.OrderedField));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + w[0]);
        }
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
    }

    private static FormView form() {
        FormView v = Forms.current();
        if (v == null) {
            throw new IllegalStateException("No form is open");
        }
        return v;
    }

    private void login(String[] w) {
        RequestContext.get().setCurrUserId((Long)Store.get().refByNumber("bos_user", w[1]));
        if (w.length > 2) {
            RequestContext.get().setOrgId((Long)Store.get().refByNumber("bos_org", w[2]));
        }
        Forms.say("login " + w[1] + (w.length > 2 ? " " + w[2] : ""));
    }

    private void open(String[] w) {
        FormShowParameter p;
        if (w.length > 2) {
            BillShowParameter bp = new BillShowParameter();
            String key = w[2].startsWith("#") ? w[2].substring(1) : w[2];
            // A key with # in front, or any key of an entity that Meta.isTextPk accepts, is used
            // as the id; otherwise it is looked up as the record's number.
            bp.setPkId(w[2].startsWith("#") || Meta.isTextPk(w[1]) ? Values.toRef(key, w[1]) : Store.get().refByNumber(w[1], key));
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(w[1]);
        FormView v = Forms.open(p);
        if (v != null && v.model() != null) {
            Forms.say(Forms.describeForm(v));
        }
    }

    /** A console text as the value of a property: a reference by number or #id, a list for a multi-basedata field. */
    static Object parse(String text, IDataEntityProperty p) {
        if ("null".equals(text)) {
            return null;
        }
        if (p instanceof BasedataProp) {
            String entity = ((BasedataProp)p).getBaseEntityId();
            return text.startsWith("#") ? Values.toRef(text.substring(1), entity) : Store.get().refByNumber(entity, text);
        }
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String s : text.split(",")) {
                ids.add(Store.get().refByNumber(((MulBasedataProp)p).getBaseEntityId(), s.trim()));
            }
            return ids;
        }
        return text;
    }

    private void set(String[] w, String text) {
        FormView v = form();
        String key = w[1];
        int row = -1;
        int valueAt = 2;
        if (key.contains(".")) {
            key = key.substring(key.indexOf('.') + 1);
            row = Integer.parseInt(w[2]);
            valueAt = 3;
        }
        String value = String.join(" ", Arrays.copyOfRange(w, valueAt, w.length));
        Control c = v.getControl(key);
        if (c instanceof FilterGrid) {
            ((FilterGrid)c).SetValue(JSON.parseObject(value, FilterCondition.class));
            Forms.say(key + " = " + value);
            return;
        }
        String entry = v.model().entryOf(key);
        // Without a row number, the entry's current row is checked; header fields are checked at
        // row 0.
        int cell = entry == null ? 0 : row < 0 ? v.model().getEntryCurrentRowIndex(entry) : row;
        if (refused(v, key, cell)) {
            return;
        }
        if (entry != null && row >= 0) {
            v.model().setEntryCurrentRowIndex(entry, row);
        }
        v.model().setValue(key, parse(value, v.model().getProperty(key)), row);
    }

    /** A disabled or hidden field or control takes no input; says so. */
    private static boolean refused(FormView v, String key, int row) {
        boolean refused = !v.isEnabled(key, row) || !v.isVisible(key);
        if (refused) {
            Forms.say("refused: " + key + " is " + (v.isVisible(key) ? "disabled" : "hidden"));
        }
        return refused;
    }

    private void delrow(String[] w) {
        FormView v = form();
        int[] rows = new int[w.length - 2];
        for (int i = 2; i < w.length; i++) {
            rows[i - 2] = Integer.parseInt(w[i]);
        }
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(w[1], rows);
        v.fire(pl -> pl.beforeDeleteRow(e));
        if (e.isCancel()) {
            Forms.say("delete cancelled");
            return;
        }
        Arrays.sort(rows);
        // Deleting from the highest index down keeps the indexes still to be deleted valid: for
        // delrow entry 3 1, row 3 goes first, then row 1.
        for (int i = rows.length - 1; i >= 0; i--) {
            v.model().deleteEntryRow(w[1], rows[i]);
        }
        Forms.say(Forms.describeEntry(v, w[1]));
    }

    private void select(String[] w) {
        FormView v = form();
        int[] rows = new int[w.length - 2];
        for (int i = 2; i < w.length; i++) {
            rows[i - 2] = Integer.parseInt(w[i]);
        }
        if (v.isList()) {
            v.selectListRows(rows);
        } else {
            ((EntryGrid)v.getControl(w[1])).selectRows(rows);
            if (rows.length > 0) {
                v.model().setEntryCurrentRowIndex(w[1], rows[0]);
            }
        }
        Forms.say("selected " + Arrays.toString(rows));
    }

    private void click(String key) {
        FormView v = form();
        Control c = v.getControl(key);
        String entry = v.isList() ? null : v.model().entryOf(key);
        if (refused(v, key, entry == null ? -1 : v.model().getEntryCurrentRowIndex(entry))) {
            return;
        }
        // A key with no control, or whose control does not handle the click, runs the entity's
        // operation of that key if one exists.
        if ((c == null || !c.click()) && Operations.operation(v.entity, key) != null) {
            v.invokeOperation(key);
        } else if (c == null) {
            throw new IllegalArgumentException("No control " + key);
        }
    }

    private void f7(String[] w) {
        FormView v = form();
        String key = w[1];
        int row = w.length > 2 ? Integer.parseInt(w[2]) : v.model().entryOf(key) == null ? 0
            : v.model().getEntryCurrentRowIndex(v.model().entryOf(key));
        if (v.model().entryOf(key) != null) {
            v.model().setEntryCurrentRowIndex(v.model().entryOf(key), row);
        }
        IDataEntityProperty p = v.model().getProperty(key);
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(((BasedataProp)p).getBaseEntityId());
        lp.setLookUp(true);
        lp.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(v.getControl(key), p, row, lp);
        ((BasedataEdit)v.getControl(key)).fireBeforeF7Select(e);
        if (e.isCancel()) {
            Forms.say("f7 " + key + " cancelled");
            return;
        }
        // Rather than opening the lookup list, the console prints the records ordered by id that
        // pass the list filters the beforeF7Select handlers left.
        List<DynamicObject> rows = Query.objects(lp.getBillFormId(), lp.getListFilterParameter().all().toArray(new QFilter[0]), "id");
        StringBuilder sb = new StringBuilder("f7 " + key + ": " + rows.size() + " rows");
        for (DynamicObject obj : rows) {
            sb.append("\n  ").append(Forms.describe(obj));
        }
        Forms.say(sb.toString());
    }

    private void doReturn(String rest) {
        FormView v = form();
        if (rest.isEmpty() && v.isList()) {
            // With no text, a list hands back its selected rows; otherwise the text itself goes
            // back. The form closes either way.
            v.returnDataToParent(v.selectedListRows());
        } else {
            v.returnDataToParent(rest);
        }
        v.close();
    }

    private void show(String[] w) {
        FormView v = form();
        if (v.isList()) {
            v.refreshList();
        } else if (w.length == 1) {
            Forms.say(Forms.describeForm(v));
        } else if (v.model().getDataEntityType().getProperty(w[1]) instanceof kd.bos.entity.property.EntryProp) {
            Forms.say(Forms.describeEntry(v, w[1]));
        } else {
            Forms.say(w[1] + " = " + Forms.show(v.model().getValue(w[1])));
        }
    }

    private void query(String[] w) {
        QFilter[] filters = null;
        if (w.length > 4) {
            String value = String.join(" ", Arrays.copyOfRange(w, 5, w.length));
            // The value is typed by its look: whole numbers become Long, true or false become
            // Boolean, and the rest stays text, so query e id,number number = 42 filters on 42L.
            Object v = value.matches("-?\\d+") ? Long.valueOf(value) : "true".equals(value) || "false".equals(value)
                ? Boolean.valueOf(value) : value;
            filters = new QFilter(w[3], w[4], v).toArray();
        }
        StringBuilder sb = new StringBuilder();
        List<DynamicObject> rows = QueryServiceHelper.query(w[1], w[2], filters);
        sb.append("query ").append(w[1]).append(": ").append(rows.size()).append(" rows");
        for (DynamicObject row : rows) {
            sb.append("\n  ");
            String sep = "";
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                sb.append(sep).append(p.getName()).append('=').append(Forms.show(row.get(p.getName())));
                sep = ", ";
            }
        }
        Forms.say(sb.toString());
    }
}
