// Stand-in of the host platform's API (not the real platform): a progress bar; the host calls its listeners' onProgress while it runs.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener l) {
        listeners.add(l);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
