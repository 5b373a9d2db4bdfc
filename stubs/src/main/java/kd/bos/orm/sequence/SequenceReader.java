// Stand-in of the host platform's API (not the real platform): gives objects and their entry rows
// ids (from kd.bos.host.Ids) where they have none.
package kd.bos.orm.sequence;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.host.Ids;
import kd.bos.host.Values;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /**
     * The route and type are ignored. Ids come from one in-process counter and are put under "id"
     * on each object, and on each entry row at any depth, that has none or 0. The platform reads
     * them from its database sequences.
     */
    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                setIds((DynamicObject) o);
            }
        }
    }

    public void autoSetPrimaryKey(List<?> dataEntities, IDataEntityType type) {
        autoSetPrimaryKey(dataEntities.toArray(), type);
    }

    private static void setIds(DynamicObject o) {
        if (Values.noId(o.getPkValue()) || "0".equals(Values.str(o.getPkValue()))) {
            o.set("id", Ids.next());
        }
        for (Object v : new ArrayList<>(o.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    setIds(row);
                }
            }
        }
    }
}
