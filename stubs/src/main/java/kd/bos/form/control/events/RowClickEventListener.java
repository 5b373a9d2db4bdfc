// Stand-in of the host platform's API (not the real platform): listens to entry row clicks (the
// stand-in fires none).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
