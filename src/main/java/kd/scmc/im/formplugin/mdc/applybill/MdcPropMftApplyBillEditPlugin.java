/*
 * Form plugin for the prop variant of the demand apply bill. On a new bill it takes the bill type
 * number and production domain from the parent view's custom parameters, and after binding it
 * locks the bill type field. It sets no default, so without a parent billtype parameter the bill
 * type stays as loaded.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 *
 * 需求申请单
 * 1.在新增时设置单据类型，并锁定单据类型字段无法修改
 *
 */
public class MdcPropMftApplyBillEditPlugin  extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model =this.getModel();


        String billStatus =(String) model.getValue("billstatus");
        //非新增，直接返回
        if(!"A".equals(billStatus)) return;

        //动态改变单据类型的值
        if(getView().getParentView() != null && getView().getParentView().getFormShowParameter().getCustomParam("billtype") != null){
            String billtypeStr =(String) getView().getParentView().getFormShowParameter().getCustomParam("billtype");
            getView().getParentView().getFormShowParameter().getCustomParams();
            QFilter qf = new QFilter("number", "=", billtypeStr);
            DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]  {qf});

            DynamicObject billtype = (DynamicObject) model.getValue("billtype");
            // Production domain is copied only when the bill type is replaced and the parent
            // passed a non-null value; otherwise the field keeps its default.
            if(ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())){
                model.setValue("billtype", billTypeQuery);
                String productiondomain = (String) getView().getParentView().getFormShowParameter().getCustomParam("productiondomain");
                if(productiondomain != null) {
                    model.setValue("productiondomain", productiondomain);
                }
            }
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void afterBindData(EventObject e) {
        // Runs after every data bind, so the bill type stays read-only for new and loaded bills
        // alike.
        super.afterBindData(e);

        //单据类型设置为不可编辑
        getView().setEnable(false,new String[]{"billtype"});

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {


    }


    /**
     * Only delegates to the base class; no callback result is handled here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);


    }
}
