// Stand-in of the host platform: a panel of a form.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
