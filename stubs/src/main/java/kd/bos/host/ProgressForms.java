// Part of the host platform's stand-in (not the real platform): closing forms and driving progress
// forms as the host does. Closing a view fires its plug-ins' beforeClosed (one may cancel); a closed
// view's opener gets closedCallBack through the close callback it was shown with. A progress form's
// running bars get onProgress ticks until the form closes or the work on the thread pools has ended
// (one last tick is fired after that). Runner step: {"progress": true, "ticks": n?} on the current view.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;

public final class ProgressForms {
    /** Longest time a progress form is driven before the runner gives up. */
    private static final long TIMEOUT_MILLIS = 60_000L;

    private ProgressForms() {
    }

    /** Closes a view: false when a plug-in cancelled in beforeClosed. */
    public static boolean close(FormView v) {
        if (v.isClosed()) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(v);
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            v.getLog().add("close cancelled");
            return false;
        }
        FormHost.close(v);
        FormShowParameter p = v.getFormShowParameter();
        CloseCallBack cb = p.getCloseCallBack();
        FormView parent = (FormView) v.getParentView();
        if (parent != null) {
            parent.getLog().add("closed " + p.getFormId());
        }
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), null));
        }
        return true;
    }

    /**
     * Fires onProgress on the view's running progress bars until the view closes, one tick after the work
     * on the thread pools has ended, or maxTicks ticks (when > 0) were fired. Returns the ticks fired.
     */
    public static int drive(FormView v, int maxTicks, PrintStream out) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        int ticks = 0;
        String last = null;
        while (!v.isClosed() && (maxTicks <= 0 || ticks < maxTicks) && System.currentTimeMillis() < end) {
            boolean idle = ThreadPools.isIdle();
            List<ProgressBar> bars = new ArrayList<>();
            for (Control c : new ArrayList<>(v.getControls().values())) {
                if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                    bars.add((ProgressBar) c);
                }
            }
            if (bars.isEmpty()) {
                break;
            }
            for (ProgressBar bar : bars) {
                ProgressEvent e = new ProgressEvent(bar);
                e.setProgress(bar.getPercent());
                for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
                    l.onProgress(e);
                }
                bar.setPercent(e.getProgress(), e.getText());
                String shown = "progress " + e.getProgress() + "% " + e.getText() + labels(v);
                if (out != null && !shown.equals(last)) {
                    out.println("  " + shown.trim());
                }
                last = shown;
            }
            ticks++;
            // the work had ended before this tick, so this tick was the last one
            if (idle) {
                break;
            }
            try {
                ThreadPools.awaitIdle(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return ticks;
    }

    private static String labels(FormView v) {
        StringBuilder b = new StringBuilder();
        for (Control c : v.getControls().values()) {
            if (c instanceof Label && ((Label) c).getText() != null) {
                b.append(" [").append(((Label) c).getText()).append(']');
            }
        }
        return b.toString();
    }

    /** The runner's step {"progress": true, "ticks": n?} on the current view, then what the current view shows. */
    public static void run(JSONObject step, PrintStream out) {
        FormView v = FormHost.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        int ticks = drive(v, step.getIntValue("ticks"), out);
        out.println("  " + ticks + " tick(s)" + (v.isClosed() ? ", form closed" : ""));
        if (FormHost.current() != null) {
            out.print(FormSteps.indent(FormHost.describe(FormHost.current())));
        }
    }
}
