// Stand-in of the host platform's API (not the real platform): a label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
