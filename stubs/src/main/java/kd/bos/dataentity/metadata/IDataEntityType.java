// Stand-in of the host platform's API (not the real platform): a data entity's type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    String getDBRouteKey();
}
