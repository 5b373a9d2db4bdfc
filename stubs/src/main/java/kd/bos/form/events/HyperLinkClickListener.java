// Stand-in of the host platform's API (not the real platform): listens to hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
