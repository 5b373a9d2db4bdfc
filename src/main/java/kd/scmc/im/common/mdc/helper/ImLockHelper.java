/*
 * Wraps distributed locks by key. createDLocks builds locks for a key set and can also take them,
 * tryDLocks attempts each lock with a timeout, and unDLocks releases a list. Callers must release
 * every lock they acquired.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 分布式锁：按键批量创建、尝试加锁、解锁
 */
public class ImLockHelper {

    /**
     * 为每个键创建锁，isLock为true时同时加锁（一直等待）
     */
    public static Map<String, DLock> createDLocks(Set<String> keys, boolean isLock) {
        Map<String, DLock> locks = new HashMap<>(keys.size());
        for (String key : keys) {
            DLock lock = DLock.create(key);
            if (isLock) {
                // lock() blocks until acquired; locks taken before a failure stay held.
                lock.lock();
            }
            locks.put(key, lock);
        }
        return locks;
    }

    /**
     * 逐个尝试加锁，每个锁最多等待waitTime毫秒，返回加锁成功的锁
     */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitTime) {
        Map<String, DLock> success = new HashMap<>(locks.size());
        for (Map.Entry<String, DLock> lock : locks.entrySet()) {
            // Each attempt waits up to waitTime, so the total delay grows with the number of
            // locks. Failed locks are left out of the result and need no unlock.
            if (lock.getValue().tryLock(waitTime)) {
                success.put(lock.getKey(), lock.getValue());
            }
        }
        return success;
    }

    /**
     * 解锁
     */
    public static void unDLocks(List<DLock> locks) {
        // Expects only locks that are actually held.
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
