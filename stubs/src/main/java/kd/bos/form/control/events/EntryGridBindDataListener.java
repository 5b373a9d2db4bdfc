// Stand-in of the host platform's API (not the real platform): listens to entry grid binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
