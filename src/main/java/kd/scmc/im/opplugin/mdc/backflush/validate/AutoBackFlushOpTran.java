/*
 * Before the operation runs, asks for the entry collection, each entry's mainbillentity field and
 * productiondomain to be loaded, then attaches the validator that checks transaction-parameter
 * consistency across those entries.
 */
package kd.scmc.im.opplugin.mdc.backflush.validate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AutoBackFlushOpTran extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("billentry.mainbillentity");
		e.getFieldKeys().add("productiondomain");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AutoBackFlushOpTranValidator());
	}
}
