/*
 * Presets each new bill on this return form with a fixed bill type id and production domain E,
 * before the user edits anything.
 */
package kd.scmc.im.formplugin.mdc.cmplinbill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PropReturnBillFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("billtype","1923886100103879680");
        getModel().setValue("productiondomain","E");
    }
}
