// Stand-in of the host platform's API (not the real platform): fills the referenced (basedata) objects of loaded data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] values, IDataEntityType type);
}
