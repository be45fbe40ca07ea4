package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Contract for one storage level. get returns null for an absent key, so a stored null value
 * cannot be told apart from a miss. Each level keeps its own StorageStats.
 */
public interface SecondaryStorage<K, V> {

    /**
     * 从二级存储获取数据
     *
     * @param key 唯一标识符
     * @return 数据对象，如果不存在返回null
     */
    V get(K key);

    /**
     * 将数据写入二级存储
     *
     * @param key   唯一标识符
     * @param value 要存储的数据
     */
    void put(K key, V value);

    /**
     * 从二级存储删除数据
     *
     * @param key 唯一标识符
     */
    void remove(K key);

    /**
     * 批量获取数据
     *
     * @param keys 键集合
     * @return 键值对映射
     */
    Map<K, V> getAll(Collection<K> keys);

    /**
     * 批量写入数据
     *
     * @param entries 要批量写入的数据
     */
    void putAll(Map<K, V> entries);

    /**
     * 获取所有key
     *
     * @return key列表
     */
    List<K> getKeys();

    /**
     * 获取指定前缀的所有缓存键
     * @return key列表
     */
    List<K> getKeysWithPrefix(String prefix);

    /**
     * 获取当前存储层的性能监控信息
     *
     * @return 监控指标
     */
    StorageStats getStats();

    /**
     * 判断存储是否为空
     */
    boolean isEmpty();

    /**
     * 清空存储
     */
    void clear();

    /**
     * 释放资源
     */
    void close();
}
