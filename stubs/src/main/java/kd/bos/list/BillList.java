// Stand-in of the host platform: the grid of a list form; selection and refresh go to the list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import standin.FormView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView)getView()).selectedListRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void refresh() {
        ((FormView)getView()).refreshList();
    }
}
