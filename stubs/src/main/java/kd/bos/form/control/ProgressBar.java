// Stand-in of the host platform's API (not the real platform): a progress bar; while it runs, the host
// (kd.bos.host.ProgressForms) calls its listeners' onProgress and shows the percent and text they set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void start() {
        running = true;
    }

    /** Keeps the bar polling (true) or stops it. */
    public void run(boolean run) {
        running = run;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public int getPercent() {
        return percent;
    }
}
