// Stand-in of the host platform's API (not the real platform): listens to progress ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
