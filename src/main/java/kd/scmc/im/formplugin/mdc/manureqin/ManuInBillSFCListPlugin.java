/*
 * List plugin for production in and return bill lists. It narrows the list to bills whose bill
 * type belongs to the base form. After list operations, it shows a notice on a successful
 * backflush and refreshes the list after audit or bf-status updates.
 */
package kd.scmc.im.formplugin.mdc.manureqin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

//生产入库单/退料单列表插件
public class ManuInBillSFCListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter>  qFilters = new ArrayList<>();
        // Base and prop forms both filter on the base billformid. Any other form gets an empty
        // list of core filters (no bill-type filter).
        String entityName = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // The form id comes from the list show parameter, so this one plugin sets the matching
        // filter on each of the four listed forms.
        switch(entityName) {
            case "im_mdc_mftreturnbill":
            case "im_mdc_propreturnbill":
                qFilters.add(new QFilter("billtype.billformid", "=", "im_mdc_mftreturnbill"));
                break;
            case "im_mdc_mftmanuinbill":
            case "im_mdc_propmanuinbill":
                qFilters.add(new QFilter("billtype.billformid", "=", "im_mdc_mftmanuinbill"));
                break;
            default:
                break;
        }
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        BillList billList = this.getView().getControl("billlistap");
        switch(afterDoOperationEventArgs.getOperateKey()) {
            case "backflush" :
                // A failed backflush shows nothing from here; the message text is loaded through
                // ResManager under its resource key so it can be localized.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("倒冲成功", "ManuInBillSFCListPlugin_0", "scmc-mm-mdc", new Object[0]));
                }
                break;
            case "audit":
            case "updatebfstatus":
                // Reloads the list so status changes made by these operations show at once.
                billList.refresh();
                break;
            default:
                break;
        }
    }
}
