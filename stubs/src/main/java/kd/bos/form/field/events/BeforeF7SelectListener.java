// Stand-in of the host platform's API (not the real platform): listens to F7 selects about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
