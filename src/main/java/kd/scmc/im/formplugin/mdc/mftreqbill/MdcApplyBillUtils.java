/*
 * Shared helpers for material application and requisition bill forms that read and write the
 * form's data model. The production domain field decides which order and component-list entities
 * the other calls work with: getEntityName picks them, and setStockInfo records the component-list
 * name when it copies a chosen component list onto an entry row. getOrderQFilter limits order
 * lookups to audited orders of the bill's organization. The owner and warehouse helpers hand off
 * to the organization and warehouse services.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 材料申请单、领料单公用方法：生产工单和组件清单实体、工单过滤条件、组件清单信息带出、货主与仓库
 */
public class MdcApplyBillUtils {
    /** 流程生产域 */
    private static final String DOMAIN_PROP = "E";
    /** 维修生产域 */
    private static final String DOMAIN_REPAIR = "D";

    private MdcApplyBillUtils() {
    }

    /**
     * 申请组织为空时提示并返回true
     */
    public static boolean valOrgIsNull(IDataModel model, IFormView view) {
        // Shows the tip and returns true when no organization is set, so a caller can return early
        // on true before opening an order or stock lookup.
        if (model.getValue("org") == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入申请组织。", "MdcApplyBillUtils_0", "scmc-mm-mdc", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 按单据的生产域取实体：type 0 生产工单，1 组件清单
     */
    public static String getEntityName(IDataModel model, int type) {
        // Reads the domain from the productiondomain field; the overload below holds the mapping.
        return getEntityName("productiondomain", model, type);
    }

    /**
     * 按字段field的生产域取实体：流程生产取prop_，维修取pom_mro，其余取pom_mft
     */
    public static String getEntityName(String field, IDataModel model, int type) {
        // A bill without the field is treated as having no domain and gets the pom_mft entities.
        // Example: domain "E" with type 1 gives prop_mftstock, domain "D" with type 0 gives
        // pom_mroorder, and any type other than 0 counts as the component list.
        Object domain = model.getDataEntity().containsProperty(field) ? model.getValue(field) : null;
        if (DOMAIN_PROP.equals(domain)) {
            return type == 0 ? "prop_mftorder" : "prop_mftstock";
        }
        if (DOMAIN_REPAIR.equals(domain)) {
            return type == 0 ? "pom_mroorder" : "pom_mrostock";
        }
        return type == 0 ? "pom_mftorder" : "pom_mftstock";
    }

    /**
     * 生产工单过滤：已审核、生产组织为申请组织
     */
    public static QFilter getOrderQFilter(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        QFilter filter = new QFilter("billstatus", "=", "C");
        // With no organization the filter compares org with 0L instead of reading a primary key,
        // so an empty org does not throw here.
        filter.and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
        return filter;
    }

    /**
     * 按组件清单带出分录的工单和组件清单信息；组件清单为空时清空这些信息
     */
    public static void setStockInfo(DynamicObject stock, int row, IDataModel model) {
        // The entity name comes from the model's production domain, not from the stock object, and
        // is what mainbillentity receives.
        String stockEntity = getEntityName(model, 1);
        DynamicObject orderEntry = stock == null ? null : stock.getDynamicObject("orderentryid");
        // All writes below sit between beginInit and endInit, which must stay paired.
        model.beginInit();
        // Each of these fields is written on every call, so a null stock clears the order, source
        // and main-bill links, tracking number and project on the row; the component list's own id
        // serves as both srcbillid and mainbillid.
        model.setValue("orderid", stock == null ? null : stock.get("orderid"), row);
        model.setValue("orderentryid", orderEntry == null ? null : orderEntry.getPkValue(), row);
        model.setValue("orderentryseq", orderEntry == null ? null : orderEntry.get("entryseq"), row);
        model.setValue("srcbillnumber", stock == null ? null : stock.get("billno"), row);
        model.setValue("mainbillnumber", stock == null ? null : stock.get("billno"), row);
        model.setValue("mainbillid", stock == null ? null : stock.getPkValue(), row);
        model.setValue("mainbillentity", stock == null ? null : stockEntity, row);
        model.setValue("srcbilltype", stock == null ? null : stock.get("billtype"), row);
        model.setValue("srcbillid", stock == null ? null : stock.getPkValue(), row);
        model.setValue("tracknumber", stock == null ? null : stock.get("tracknumber"), row);
        model.setValue("project", stock == null ? null : stock.get("bdproject"), row);
        // Product line is copied only for process-domain component lists and is not cleared when
        // stock is null.
        if ("prop_mftstock".equals(stockEntity) && stock != null) {
            model.setValue("productline", stock.get("productline"), row);
        }
        model.endInit();
    }

    /**
     * 库存组织的货主：与之有委托关系的核算组织
     */
    public static List<Object> getOwners(Long orgId) {
        // Copies the organization service result into a new ArrayList; the two code arguments are
        // passed on as they stand.
        return new ArrayList<>(OrgUnitServiceHelper.getAllToOrg("05", "10", orgId));
    }

    /**
     * 库存组织下已结束初始化的仓库（仓库启用后服务状态为B）
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        // Hands the organization id unchanged to WarehouseHelper and returns its array.
        return WarehouseHelper.getAllWarehouseIDs(orgId);
    }
}
