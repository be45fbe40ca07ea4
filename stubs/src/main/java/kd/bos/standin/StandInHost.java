/*
 * 宿主平台（kd.bos）的替身：宿主的“数据库”。调用方（测试、示例）用 load 装入一个 JSON 文档，
 * 其中有实体类型、记录与应用参数（格式见 README）；元数据、数据服务与参数服务都从这里读取。
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public final class StandInHost {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();

    private static final Map<String, Map<String, Object>> APP_PARAMS = new HashMap<>();

    private static final Map<String, Class<?>> VALUE_TYPES = new HashMap<>();

    static {
        VALUE_TYPES.put("text", String.class);
        VALUE_TYPES.put("long", Long.class);
        VALUE_TYPES.put("int", Integer.class);
        VALUE_TYPES.put("decimal", java.math.BigDecimal.class);
        VALUE_TYPES.put("boolean", Boolean.class);
        VALUE_TYPES.put("date", java.util.Date.class);
        VALUE_TYPES.put("localestring", LocaleString.class);
    }

    private StandInHost() {
    }

    /**
     * 装入一个 JSON 文档：entities（实体类型）、records（各实体的记录）、appParams（应用参数），并入已有数据
     */
    public static synchronized void load(String json) {
        JSONObject document = JSON.parseObject(json, Feature.OrderedField);
        JSONObject entities = document.getJSONObject("entities");
        if (entities != null) {
            for (String entityName : entities.keySet()) {
                MainEntityType type = new MainEntityType(entityName);
                declareFields(type, entities.getJSONObject(entityName).getJSONObject("fields"));
                TYPES.put(entityName, type);
            }
        }
        JSONObject records = document.getJSONObject("records");
        if (records != null) {
            for (String entityName : records.keySet()) {
                MainEntityType type = getEntityType(entityName);
                for (Object row : records.getJSONArray(entityName)) {
                    DynamicObject record = new DynamicObject(type);
                    fill(record, (JSONObject) row);
                    if (record.get("id") == null) {
                        record.set("id", ID.genLongId());
                    }
                    RECORDS.computeIfAbsent(entityName, key -> new LinkedHashMap<>()).put(record.getPkValue(), record);
                }
            }
        }
        JSONArray appParams = document.getJSONArray("appParams");
        if (appParams != null) {
            for (Object item : appParams) {
                JSONObject appParam = (JSONObject) item;
                APP_PARAMS.put(appParamKey(appParam.getString("appId"), appParam.getLong("orgId")),
                        appParam.getJSONObject("params"));
            }
        }
    }

    /**
     * 清空全部实体类型、记录与应用参数
     */
    public static synchronized void clear() {
        TYPES.clear();
        RECORDS.clear();
        APP_PARAMS.clear();
    }

    public static MainEntityType getEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity type: " + entityName);
        }
        return type;
    }

    /**
     * 某实体的全部记录，按装入顺序
     */
    public static Collection<DynamicObject> records(String entityName) {
        getEntityType(entityName);
        Map<Object, DynamicObject> records = RECORDS.get(entityName);
        return records == null ? Collections.emptyList() : new ArrayList<>(records.values());
    }

    /**
     * 按主键取记录，没有时为 null
     */
    public static DynamicObject find(String entityName, Object pk) {
        Map<Object, DynamicObject> records = RECORDS.get(entityName);
        return records == null || pk == null ? null : records.get(toKey(pk));
    }

    /**
     * 按主键取记录，没有时为只带主键的该类型数据包
     */
    public static DynamicObject findOrBlank(String entityName, Object pk) {
        DynamicObject record = find(entityName, pk);
        if (record == null) {
            record = new DynamicObject(getEntityType(entityName));
            record.set("id", pk);
        }
        return record;
    }

    public static Map<String, Object> getAppParameters(String appId, Long orgId) {
        Map<String, Object> params = APP_PARAMS.get(appParamKey(appId, orgId));
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }

    private static String appParamKey(String appId, Long orgId) {
        return appId + "|" + (orgId == null ? 0L : orgId);
    }

    private static Object toKey(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d+") ? Long.valueOf(text) : text;
    }

    /**
     * 声明字段；主键 id 默认为长整型，也可声明为其他类型（如文本）
     */
    private static void declareFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicSimpleProperty("id", Long.class));
        if (fields == null) {
            return;
        }
        for (String fieldName : fields.keySet()) {
            Object spec = fields.get(fieldName);
            JSONObject specObject = spec instanceof JSONObject ? (JSONObject) spec : null;
            DynamicProperty property;
            if (specObject != null && specObject.containsKey("fields")) {
                DynamicObjectType itemType = new DynamicObjectType(fieldName);
                declareFields(itemType, specObject.getJSONObject("fields"));
                if (itemType.getProperty("seq") == null) {
                    itemType.addProperty(new DynamicSimpleProperty("seq", Integer.class));
                }
                property = new DynamicCollectionProperty(fieldName, itemType);
            } else {
                String kind = specObject != null ? specObject.getString("type") : String.valueOf(spec);
                if (kind.startsWith("ref:")) {
                    property = new DynamicComplexProperty(fieldName, kind.substring(4));
                } else if (VALUE_TYPES.containsKey(kind)) {
                    property = new DynamicSimpleProperty(fieldName, VALUE_TYPES.get(kind));
                } else {
                    throw new IllegalArgumentException("Unknown field type " + kind + " of " + fieldName);
                }
            }
            if (specObject != null && specObject.containsKey("name")) {
                property.setDisplayName(new LocaleString(specObject.getString("name")));
            }
            type.addProperty(property);
        }
    }

    private static void fill(DynamicObject target, JSONObject row) {
        for (String name : row.keySet()) {
            Object value = row.get(name);
            DynamicProperty property = target.getDataEntityType().getProperty(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (Object item : (JSONArray) value) {
                    DynamicObject entryRow = rows.addNew();
                    entryRow.set("seq", rows.size());
                    fill(entryRow, (JSONObject) item);
                    if (entryRow.get("id") == null) {
                        entryRow.set("id", ID.genLongId());
                    }
                }
            } else if (property instanceof DynamicComplexProperty && value instanceof Number) {
                target.set(name, ((Number) value).longValue());
            } else {
                target.set(name, value);
            }
        }
    }
}
