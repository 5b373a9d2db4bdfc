// Stand-in of the host platform's API (not the real platform): a text field's control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
