// Stand-in of the host platform: listens for an entry grid's data binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
