// Stand-in of the host platform's API (not the real platform): a measure unit field's control.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
