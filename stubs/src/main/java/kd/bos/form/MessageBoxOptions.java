// Stand-in of the host platform's API (not the real platform): the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
