// Stand-in of the host platform's API (not the real platform): the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
