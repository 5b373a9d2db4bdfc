/*
 * Builds the parameter objects used to open pages in a new main-window tab: a filtered list, a
 * read-only view of one bill, or a new bill that receives extra data through custom parameters.
 * Each static method creates a fresh parameter object, fills it in and returns it without showing
 * it, so the caller decides when to open the page.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 制造追溯页面参数工具类
 */
public class ManuFactureTraceUtils {
    private ManuFactureTraceUtils() {
    }
    /**
     * 创建列表页面展示参数
     *
     * @param formId 单据formid
     * @param list 列表过滤条件
     * @return 列表页面展示参数
     */
    public static ListShowParameter createShowParam(String formId, List<QFilter> list){
        ListShowParameter showParam = new ListShowParameter();
        showParam.setHasRight(true);
        showParam.setIsolationOrg(false);
        showParam.setBillFormId(formId); // 单据的FormId，业务上常用
        // The caller's filters are set as given, so what the list shows depends only on them.
        showParam.getListFilterParameter().setQFilters(list);
        // 在主页面新页签中打开
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 隐藏过滤面板
        showParam.setShowFilter(false);
        // 隐藏快速过滤条(下拉过滤列)
        showParam.setShowQuickFilter(false);
        // The opened page receives this as a custom parameter keyed "isshowtoolbarap" with the
        // string "yes".
        showParam.setCustomParam("isshowtoolbarap", "yes");
        return showParam;
    }


    /**
     * 创建查看单据展示参数
     *
     * @param formId 单据formid
     * @param pkID 单据主键
     * @return 单据展示参数
     */
    public static BillShowParameter createBillShowParam( String formId ,Object pkID ) {

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // VIEW status opens the bill identified by pkID in read-only mode.
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 创建新增单据展示参数
     * @param billnos 单据编码集合
     * @param pkID 生产组织id
     * @param backFlushFormid 新增单据formid
     * @return 单据展示参数
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos,Object pkID, String backFlushFormid){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(backFlushFormid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // ADDNEW opens a blank bill of backFlushFormid, so the data it needs arrives only through
        // the custom parameters below.
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The receiving form must read these values by the exact keys "bfBillnosList" and
        // "productionOrg".
        showParameter.setCustomParam("bfBillnosList", billnos);
        showParameter.setCustomParam("productionOrg", pkID);
        return showParameter;
    }


}
