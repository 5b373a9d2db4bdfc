/*
 * Completes imported material request and return request rows. For each row, linkOrder fills
 * work-order and component-list data when only an order number was imported. calQty then sets
 * audit, base and unpicked quantities. The view is refreshed once after all rows.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

/**
 * 材料申请单、退料申请单导入后处理：按工单号带出工单和组件清单信息，换算基本数量和未领数量
 */
public class MdcApplyBillImportHelper {
    private static final String ENTRY = "billentry";

    private MdcApplyBillImportHelper() {
    }

    public static void afterImportData(ImportDataEventArgs e, IDataModel model, IFormView view, AbstractFormPlugin plugin) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            // Linking runs before quantity calculation for each row.
            linkOrder(model, i);
            calQty(model, i);
        }
        // One refresh for the whole entry after all rows, instead of one per row.
        view.updateView(ENTRY);
    }

    /**
     * 导入行只填了工单号时，按工单第一个分录带出组件清单信息
     */
    private static void linkOrder(IDataModel model, int row) {
        String orderno = (String) model.getValue("orderno", row);
        // A row that already has mainbillid is treated as linked and left alone.
        if (StringUtils.isBlank(orderno) || model.getValue("mainbillid", row) != null) {
            return;
        }
        QFilter filter = new QFilter("billno", "=", orderno);
        // The order number filter is combined with the model-specific order filter from
        // MdcApplyBillUtils.
        filter.and(MdcApplyBillUtils.getOrderQFilter(model));
        DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 0),
                "treeentryentity,treeentryentity.id", filter.toArray());
        DynamicObject stock = null;
        if (order != null && !order.getDynamicObjectCollection("treeentryentity").isEmpty()) {
            // Only the first tree entry of the order is used to find the component-list record.
            Object orderEntryId = order.getDynamicObjectCollection("treeentryentity").get(0).getPkValue();
            stock = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 1),
                    "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject,productline",
                    new QFilter[] { new QFilter("orderentryid", "=", orderEntryId) });
        }
        // Called with null when no order or no entry was found.
        MdcApplyBillUtils.setStockInfo(stock, row, model);
    }

    /**
     * 未填审核数量时取申请数量；按单位换算基本数量，未领数量=审核数量-已领数量
     */
    private static void calQty(IDataModel model, int row) {
        DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", row);
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        BigDecimal qty = (BigDecimal) model.getValue("qty", row);
        BigDecimal auditqty = (BigDecimal) model.getValue("auditqty", row);
        // For example, qty 10 with auditqty 0 audits the full 10.
        if (auditqty.signum() == 0) {
            auditqty = qty;
        }
        // Each base quantity converts with the row's unit. It becomes 0 when the material has no
        // conversion to the base unit.
        BigDecimal auditbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, auditqty, baseUnit);
        // Values are set in initialization state.
        model.beginInit();
        model.setValue("auditqty", auditqty, row);
        model.setValue("baseqty", BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit), row);
        model.setValue("auditbaseqty", auditbaseqty, row);
        // For example, auditqty 10 with useoutqty 3 leaves unpickqty 7.
        model.setValue("unpickqty", auditqty.subtract((BigDecimal) model.getValue("useoutqty", row)), row);
        model.setValue("unpickbaseqty", auditbaseqty.subtract((BigDecimal) model.getValue("useoutbaseqty", row)), row);
        model.endInit();
    }
}
