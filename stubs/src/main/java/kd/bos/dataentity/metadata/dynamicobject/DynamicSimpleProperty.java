/*
 * 宿主平台（kd.bos）的替身：简单值属性，写入时把值转换为其值类型。
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicSimpleProperty extends DynamicProperty {

    private Class<?> propertyType;

    public DynamicSimpleProperty() {
        this(null, String.class);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        setName(name);
        this.propertyType = propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * 把值转换为本属性的值类型；空文本的数值与日期为 null
     */
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null || propertyType == Object.class || propertyType.isInstance(value)) {
            return value;
        }
        String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
        if (propertyType == String.class) {
            return text;
        }
        if (propertyType == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map<String, String>) value) : new LocaleString(text);
        }
        if (propertyType == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (text.trim().isEmpty()) {
            return null;
        }
        if (propertyType == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + text, e);
            }
        }
        BigDecimal number = new BigDecimal(text.trim());
        if (propertyType == Long.class) {
            return number.longValueExact();
        }
        if (propertyType == Integer.class) {
            return number.intValueExact();
        }
        return number;
    }
}
