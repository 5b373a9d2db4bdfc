// Stand-in of the host platform's API (not the real platform): the cache of loaded objects of a
// type. The stand-in caches no objects (every load reads the store), so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    /** Drops the cached objects of the type: none are cached in the stand-in. */
    public void removeByDt() {
        // nothing cached
    }
}
