/*
 * Bill plugin for the production in bill. It records the entity name on new bills and, for
 * production domain E, hides quality status B in the dropdown.
 */
package kd.scmc.im.formplugin.mdc.cmplinbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

//生产入库单插件
public class CmplInBillEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {//初始化标识
        super.afterCreateNewData(e);
        // Stores the data entity type's own name in billentity, so each bill records the form
        // entity it was created on.
        String billEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        this.getModel().setValue("billentity",billEntityName);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String productionDomain = dataEntity.getString("productiondomain");
        //生产域为E时隐藏质量状态中的B选项
        if("E".equals(productionDomain)) {
            ComboProp comboProp = (ComboProp)this.getModel().getProperty("qualitystatus");
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<ComboItem> comboItemList = new ArrayList<>(10);
            // Each item is copied into a new ComboItem rather than changed in place, so the
            // property's own item list stays as it was and only the control's dropdown hides B;
            // the other items keep their visibility.
            for(ValueMapItem comboItem: comboItems) {
                String value = comboItem.getValue();
                ComboItem newComboItem = new ComboItem(comboItem.getName(), comboItem.getValue());
                if("B".equals(value)) {
                    newComboItem.setItemVisible(false);
                }else {
                    newComboItem.setItemVisible(comboItem.isItemVisible());
                }
                comboItemList.add(newComboItem);
            }
            ComboEdit comboEdit = this.getControl("qualitystatus");
            comboEdit.setComboItems(comboItemList);
        }
    }
}
