// Stand-in of the host platform: ready-made show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Builds a modal lookup list on form bos_listf7.
 */
public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.setFormId("bos_listf7");
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
