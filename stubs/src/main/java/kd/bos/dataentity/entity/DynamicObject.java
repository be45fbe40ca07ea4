/*
 * 宿主平台（kd.bos）的替身：数据包。只能读写其类型声明的属性；引用属性 x 保存被引用的数据包，
 * x_id 读写被引用数据包的主键（按主键在 StandInHost 中找到记录，找不到时是只带主键的数据包）。
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.standin.StandInHost;

public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public Object getPkValue() {
        return dynamicObjectType.getProperty("id") == null ? null : get("id");
    }

    public Object get(String name) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        DynamicComplexProperty reference = refOfIdName(name);
        if (reference != null) {
            Object value = values.get(reference.getName());
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            return id == null ? 0L : id;
        }
        if (property instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(name,
                    key -> new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType()));
        }
        if (property instanceof DynamicComplexProperty) {
            Object value = values.get(name);
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            return StandInHost.findOrBlank(((DynamicComplexProperty) property).getRefEntityName(), value);
        }
        checkDeclared(property, name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        DynamicComplexProperty reference = refOfIdName(name);
        if (reference != null) {
            boolean empty = value == null || value instanceof Number && ((Number) value).longValue() == 0L;
            values.put(reference.getName(), empty ? null : value);
            return;
        }
        checkDeclared(property, name);
        if (property instanceof DynamicSimpleProperty) {
            value = ((DynamicSimpleProperty) property).convert(value);
        } else if (property instanceof DynamicComplexProperty && value instanceof Number
                && ((Number) value).longValue() == 0L) {
            value = null;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(value).trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || String.valueOf(value).trim().isEmpty() ? 0 : Integer.parseInt(String.valueOf(value).trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null) {
            return new LocaleString();
        }
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(String.valueOf(value));
    }

    /**
     * x_id 未声明为其他属性、而 x 是引用属性时，返回 x
     */
    private DynamicComplexProperty refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty base = dynamicObjectType.getProperty(name.substring(0, name.length() - 3));
        return base instanceof DynamicComplexProperty ? (DynamicComplexProperty) base : null;
    }

    private void checkDeclared(DynamicProperty property, String name) {
        if (property == null) {
            throw new IllegalArgumentException(
                    "The entity type " + dynamicObjectType.getName() + " has no property " + name);
        }
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
