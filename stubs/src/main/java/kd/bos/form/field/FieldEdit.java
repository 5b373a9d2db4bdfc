// Stand-in of the host platform's API (not the real platform): a field's control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
