/*
 * Defines the cache contract the task framework works against: keys grouped under a type, numeric
 * counters, lists popped from either end, sets, byte-array hash fields and raw byte payloads.
 * Every method but putIfAbsent must be implemented. Its default always returns false, so a lock
 * built on it is never acquired unless an implementation overrides it.
 */
package kd.mpscmm.msplan.business.framework.cache;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redeclaring close() without a throws clause means callers holding a CacheService, including
 * try-with-resources blocks, need not handle IOException.
 */
public interface CacheService extends Closeable {

    void close();

    List<String> getTypesWithPrefix(String type);

    /**
     * Several overloads share the name put, so the static argument types (String, Map or byte[])
     * decide which storage form a call reaches.
     */
    void put(String type, String key);

    String get(String key);

    Boolean contains(String key);

    void expire(String type, long timeout);

    Long decr(String incrNumKey);

    Long incrBy(String incrNumKey, long increment);

    Long incr(String incrNumKey);

    void put(String type, String key, String value);

    void put(String type, Map<String, String> keys);

    String get(String type, String key);

    List<String> get(String type, String... keys);

    Boolean contains(String type, String key);

    void remove(String type, String... keys);

    void remove(String type);

    Set<String> getKeysByType(String type);

    List<String> getKeyListByType(String type);

    /**
     * 获取缓存及其键值
     * @param type 类型
     * @param prefix 前缀
     */
    List<String> getKeysWithPrefix(String type, String prefix);

    List<String> getKeyValuesByType(String type);

    Map<String,String> getAllByType(String type);

    Integer addList(String key, String... values);

    Integer getListLength(String key);

    String[] getList(String key);

    String[] getList(String key, int start, int end);

    String getListObject(String key, int index);

    String popList4Head(String key);

    String[] popList4Head(String key, int count);

    String popList4Last(String key);

    String[] popList4Last(String key, int count);

    String bPopList4Head(long timeout, String key);

    String bPopList4Last(long timeout, String key);

    Integer addToSet(String key, String... member);

    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    boolean containsInSet(String key, String value);

    Integer getSetLength(String key);

    void hset(String key, byte[] field, byte[] value);

    /**
     * Same as the three-argument hset plus an expire value; this interface leaves its unit to the
     * implementation.
     */
    void hset(final String key, final byte[] field, final byte[] value, final int expire);

    void hmset(String key, Map<byte[],byte[]> hash);

    /**
     * Same as the two-argument hmset plus an expire value, whose unit is likewise left to the
     * implementation.
     */
    void hmset(final String key, final Map<byte[],byte[]> hash, final int expire);

    byte[] hget(String key, byte[] field);

    Map<byte[],byte[]> hgetAll(String key);

    List<byte[]> hmget(String key, byte[]... fields);

    void put(final String type, final byte[] taskJson);

    /**
     * The int timeout variants of put add an expiry to the byte-array payload; its unit is not
     * fixed here.
     */
    void put(String type, byte[] messageJson, int timeout);

    void put(byte[] messageJson, byte[] resultJson, int timeout);

    byte[] getByteValue(String resultKey);

    byte[] get(byte[] pathBytes);

    void remove(byte[] pathBytes);

    /**
     * 原子操作：仅当key不存在时设置值（SETNX + 过期时间）
     * @param key 缓存键
     * @param value 缓存值
     * @param expireSeconds 过期时间（秒）
     * @return true 表示成功设置（原子抢占锁），false 表示锁已存在
     */
    default boolean putIfAbsent(String key, String value, long expireSeconds) {
        // 默认不设置，直接返回 false，子类应重写
        return false;
    }
}
