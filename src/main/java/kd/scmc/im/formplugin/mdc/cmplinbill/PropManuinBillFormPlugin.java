/*
 * Presets each new bill on this form with a fixed bill type id and production domain E, before the
 * user edits anything.
 */
package kd.scmc.im.formplugin.mdc.cmplinbill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PropManuinBillFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("billtype","1923882790303095808");
        getModel().setValue("productiondomain","E");
    }
}
