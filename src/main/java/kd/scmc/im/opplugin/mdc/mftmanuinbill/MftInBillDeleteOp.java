/*
 * This delete operation plugin serves manufacturing inbound bills and their red counterparts. It
 * lists the header and entry fields to load, then registers MftInBillDeleteOpValidator to check
 * each bill before deletion.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.validate.MftInBillDeleteOpValidator;

/**
 * description: 制造入库单&制造入库红字单的删除操作插件<br>
 */
public class MftInBillDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * Fields added here are loaded on the bills passed to the validator, so a field the validator
     * reads must appear in this list.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // 单据头字段
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        // 单据体字段
        e.getFieldKeys().add("billentry.manubill");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentry");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("billentry.qualitystatus");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.receivalqty");
        e.getFieldKeys().add("billentry.receivedqty");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        // Source bill and main bill references are each loaded as number, entity, id, entry seq
        // and entry id.
        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");
        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");
        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");
        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");
        // Production org and domain, the entry id and the backflush status are also requested.
        e.getFieldKeys().add("productionorg");
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");
        e.getFieldKeys().add("productiondomain");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The checks themselves are in MftInBillDeleteOpValidator; this plugin adds no other
        // logic.
        e.addValidator(new MftInBillDeleteOpValidator());
    }

}
