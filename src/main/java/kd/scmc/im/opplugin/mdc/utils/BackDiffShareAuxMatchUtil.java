/*
 * Reads two per-user switches from im_mdc_diffsharectrl and tests whether a stock auxiliary
 * property covers a component's auxiliary property. Both switches go through getUserCtrl, which
 * runs one or two queries on each call with no caching. The match loads the component's property
 * set with the stock set's entity type and compares them field by field.
 */
package kd.scmc.im.opplugin.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 领料差异分摊：差异领料匹配运行控制（im_mdc_diffsharectrl，按用户设置，无用户的记录为默认设置）
 * 及辅助属性匹配
 */
public class BackDiffShareAuxMatchUtil {

    private static final String CTRL_ENTITY = "im_mdc_diffsharectrl";

    private BackDiffShareAuxMatchUtil() {
    }

    /**
     * 运行控制“按辅助属性匹配”：库存辅助属性包含组件辅助属性时才参与分摊
     */
    public static boolean checkUserAuxSet() {
        return getUserCtrl("auxmatch");
    }

    /**
     * 运行控制“按实际消耗数量进行差异分摊”
     */
    public static boolean checkUserReceived() {
        return getUserCtrl("sharebyreceived");
    }

    /**
     * 当前用户的运行控制，没有时取默认设置（未指定用户），都没有时为否
     */
    private static boolean getUserCtrl(String field) {
        QFilter userFilter = new QFilter("user", QCP.equals, UserServiceHelper.getCurrentUserId());
        DynamicObject ctrl = QueryServiceHelper.queryOne(CTRL_ENTITY, field, new QFilter[] {userFilter});
        // A record for the current user wins even when its field is false; the record with no user
        // is read only when the user has none.
        if (ctrl == null) {
            ctrl = QueryServiceHelper.queryOne(CTRL_ENTITY, field, new QFilter[] {new QFilter("user", QCP.is_null, null)});
        }
        return ctrl != null && ctrl.getBoolean(field);
    }

    /**
     * 库存辅助属性包含组件清单子项辅助属性：组件未设置辅助属性时匹配；否则组件辅助属性中有值的每一项，
     * 库存辅助属性都须相同
     *
     * @param stockAuxpty 库存辅助属性
     * @param orderAuxptyId 组件清单子项辅助属性id
     */
    public static boolean matchAuxStockGreaterOrder(DynamicObject stockAuxpty, String orderAuxptyId) {
        // A null, empty or "0" id means the component sets no auxiliary property, so any stock
        // matches, even a null one.
        if (orderAuxptyId == null || orderAuxptyId.isEmpty() || "0".equals(orderAuxptyId)) {
            return true;
        }
        if (stockAuxpty == null) {
            return false;
        }
        // An identical id matches without loading anything.
        if (orderAuxptyId.equals(String.valueOf(stockAuxpty.getPkValue()))) {
            return true;
        }
        // Loading under the stock property's entity type gives both objects the same property
        // names for the loop below.
        DynamicObject orderAuxpty = BusinessDataServiceHelper.loadSingle(Long.valueOf(orderAuxptyId),
                stockAuxpty.getDataEntityType().getName());
        if (orderAuxpty == null) {
            return false;
        }
        for (IDataEntityProperty prop : orderAuxpty.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object orderValue = orderAuxpty.get(name);
            // Unset component fields act as wildcards: order {color=red, size=""} against stock
            // {color=red, size=L} skips size and matches on color, while stock color=blue fails.
            if ("id".equals(name) || orderValue == null || "".equals(orderValue)) {
                continue;
            }
            Object stockValue = stockAuxpty.get(name);
            if (stockValue == null || !String.valueOf(orderValue).equals(String.valueOf(stockValue))) {
                return false;
            }
        }
        return true;
    }
}
