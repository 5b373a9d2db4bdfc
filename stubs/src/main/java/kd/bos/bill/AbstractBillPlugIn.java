// Stand-in of the host platform's API (not the real platform): the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
