/*
 * Static text conversion that keeps null as null, where String.valueOf would give the text "null".
 */
package kd.mpscmm.common.util;

/**
 * 类型转换工具
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * 转为文本，null 时为 null
     */
    public static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
