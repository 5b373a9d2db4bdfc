/*
 * Keeps batch pushes from running the same rows twice, using a distributed cache named "backflush"
 * that all callers share. A caller builds keys with addBatchCache, calls checkBatchCacheExit to
 * find rows whose key is already cached and collect a message for each, then calls catchBackFlush
 * to record the keys for two hours. Because the cache is shared, a key put by one batch is seen by
 * any later check until it expires.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生产入库单下推生产补料申请处理工具
 */
public class BackFlushCatchUtils {

    // 生产入库单下推生产补料申请批量处理，缓存保持
    private static DistributeSessionlessCache backflushcache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("backflush");
    // 缓存时间 单位：秒    2小时
    private static final int CACHE_TIMELONG = 60 * 60 * 2;
    private static Log logger = LogFactory.getLog(BackFlushCatchUtils.class);

    /**
     * 生产入库单下推生产补料申请，批量触发时，为每行生成缓存键，用于避免重复执行
     */
    public static Map<String, DynamicObject> addBatchCache(List<DynamicObject> selectDym) {
        Map<String, DynamicObject> catchKeyMap = new HashMap<String, DynamicObject>(selectDym.size());
        for (DynamicObject sdym : selectDym) {
            Object sourcebillid = sdym.get("sourcebillid");
            Object sourcebillentryid = sdym.get("sourcebillentryid");
            Object stockentryid = sdym.get("stockentryid");
            // The key joins source bill id, source entry id and stock entry id, e.g.
            // backflush_10_20_30. Rows with the same three values collapse into one map entry, and
            // the later row wins.
            String key = "backflush_" + sourcebillid + "_" + sourcebillentryid + "_" + stockentryid;
            catchKeyMap.put(key, sdym);
        }
        return catchKeyMap;
    }

    /**
     * 检查缓存，如果缓存已经存在则取消本次下推
     */
    public static Boolean checkBatchCacheExit(Map<String, DynamicObject> catchKeyMap, StringBuilder sb) {

        Boolean isexit = false;

        // If the cache factory returned null, no row is reported as a duplicate and false is
        // returned.
        if (backflushcache != null) {
            logger.info("checkBatchCacheExit--catchKeyMap---" + catchKeyMap);
            logger.info("checkBatchCacheExit---backflushcache--" + backflushcache);

            for (Entry<String, DynamicObject> catchKey : catchKeyMap.entrySet()) {
                String key = catchKey.getKey();

                // Every cached key is reported, not just the first, so sb lists all conflicting
                // rows.
                if (backflushcache.contains(key)) {
                    DynamicObject value = catchKey.getValue();

                    DynamicObject materielmasterid = value.getDynamicObject("materielmasterid");
                    // A missing material gives an empty code in the message.
                    String materialName = materielmasterid == null ? "" : materielmasterid.getString("number");

                    String sourcebillno = value.getString("sourcebillno");
                    String orderno = value.getString("orderno");

                    String format = String.format(ResManager.loadKDString("工单编号：%1$s，源单：%2$s，物料编码：%3$s正在执行生成。\n", 
                            "BackFlushCatchUtils_1", "scmc-mm-mdc"), orderno, sourcebillno, materialName);
                    sb.append(format);
                    isexit = true;
                }
            }

        }

        return isexit;
    }

    /**
     * 设置缓存
     */
    public static Boolean catchBackFlush(Map<String, DynamicObject> catchKeyMap) {

        // isexit is never changed, so this method always returns false.
        Boolean isexit = false;
        if (backflushcache != null) {
            for (Entry<String, DynamicObject> catchKey : catchKeyMap.entrySet()) {
                String key = catchKey.getKey();
                // The key is stored as its own value; checkBatchCacheExit only tests whether it is
                // present.
                backflushcache.put(key, key, CACHE_TIMELONG);
            }
        }

        return isexit;
    }
}
