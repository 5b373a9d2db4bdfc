/*
 * Form plugin for a demand apply bill. When a new bill is created, it fills the material type,
 * bill type and business type from a default or from the parent view's custom parameter. It then
 * locks the bill type field each time data is bound.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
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
public class MdcMftApplyBillEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model =this.getModel();

        //物料类型默认为A
        model.setValue("materialtype", "A");

        // Material type A is set before this check, so it applies even when the status is not A.
        String billStatus =(String) model.getValue("billstatus");
        //非新增，直接返回
        if(!"A".equals(billStatus)) return;

        //动态改变单据类型的值
        String billtypeStr = "im_mdc_mftreqapplybill_BT_S";
        // A billtype custom parameter on the parent view overrides the default bill type number,
        // and the prop bill type number also switches the material type to E.
        if(getView().getParentView() != null && getView().getParentView().getFormShowParameter().getCustomParam("billtype") != null){
            billtypeStr =(String) getView().getParentView().getFormShowParameter().getCustomParam("billtype");
            if("im_mdc_propmftreqapplybil_BT_S".equals(billtypeStr)){
                //配件物料
                model.setValue("materialtype", "E");
            }

        }
        QFilter qf = new QFilter("number", "=", billtypeStr);
        DynamicObject billTypeQuery =  BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]  {qf});

        DynamicObject billtype = (DynamicObject) model.getValue("billtype");
        // The bill type, and with it business type number 320, is written only when the field is
        // empty or holds a different bill type, so a value that already matches is left alone.
        if(ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())){
            model.setValue("billtype", billTypeQuery);
            DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
                    new QFilter[]  {new QFilter("number", "=", "320")});
            model.setValue("biztype", biztype);
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //单据类型设置为不可编辑
        getView().setEnable(false,new String[]{"billtype"});

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {


    }
}
