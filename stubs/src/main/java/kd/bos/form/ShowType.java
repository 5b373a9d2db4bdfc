// Stand-in of the host platform's API (not the real platform): how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, InCurrentForm, Floating
}
