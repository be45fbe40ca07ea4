/*
 * Declares a key-value cache contract with single and batch get and put, removal, key listing
 * (optionally filtered by a String prefix even though keys are of type K), a CacheStats counter
 * object, and clear and close for teardown.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MultiLevelCache<K, V> {
    /**
     * 获取缓存中的值
     */
    V get(K key);

    /**
     * 将数据放入缓存
     */
    void put(K key, V value);

    /**
     * 删除缓存中的某个键
     */
    void remove(K key);

    /**
     * 判断缓存是否为空
     */
    boolean isEmpty();

    /**
     * 获取所有缓存键
     */
    List<K> getKeys();

    /**
     * 获取指定前缀的所有缓存键
     */
    List<K> getKeysWithPrefix(String prefix);

    /**
     * 获取缓存统计信息
     */
    CacheStats getStats();

    /**
     * 批量获取缓存中的值
     */
    Map<K, V> getAll(Collection<K> keys);

    /**
     * 批量将数据放入缓存
     */
    void putAll(Map<K, V> entries);

    /**
     * 清空缓存
     */
    void clear();

    /**
     * 释放资源
     */
    void close();
}
