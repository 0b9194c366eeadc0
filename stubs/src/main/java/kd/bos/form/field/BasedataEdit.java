// Stand-in of the host platform: the editor of a basedata field, with its lookup list (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : f7Listeners) {
            l.beforeF7Select(e);
        }
    }
}
