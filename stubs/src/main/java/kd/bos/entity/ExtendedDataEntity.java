// Stand-in of the host platform's API (not the real platform): a bill handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index, int subIndex) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public int getDataEntityIndex() {
        return index;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
