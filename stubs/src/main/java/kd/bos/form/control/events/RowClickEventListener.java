// Stand-in of the host platform's API (not the real platform): listens to entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
