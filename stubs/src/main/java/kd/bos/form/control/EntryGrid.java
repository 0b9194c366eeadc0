// Stand-in of the host platform: the grid showing an entry; it keeps its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void rowClick(int row) {
        selectRows = new int[] {row};
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A click on a link in a row; the selected rows stay as they are. */
    public void hyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : hyperListeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }

    public void bindData(List<kd.bos.entity.datamodel.RowDataEntity> rows) {
        for (EntryGridBindDataListener l : bindListeners) {
            l.entryGridBindData(new EntryGridBindDataEvent(this, rows));
        }
    }
}
