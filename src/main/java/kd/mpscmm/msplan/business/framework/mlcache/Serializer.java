/*
 * Converts a T to a byte array and back again.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

public interface Serializer<T> {

    byte[] serialize(T object);

    T deserialize(byte[] data);

}
