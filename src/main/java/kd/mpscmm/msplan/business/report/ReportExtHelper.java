/*
 * Loads report extension model configurations for a report form and turns one of them into a
 * runtime entity type. getReportModelConfig(formId, function) reads the configurations for the
 * form that have status "C" and enable "1" from the cache. It then picks one by testing each
 * configuration's range field value list against the value the caller's function supplies.
 * createMainEntityType walks the chosen configuration's column entries and builds a header
 * property for each filter field that is not dynamic, using a creator picked by the field type in
 * the entry's JSON parameters. Both loaders share one select field list, so every column read
 * later must be listed there.
 */
package kd.mpscmm.msplan.business.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.util.ConvertUtils;

/**
 * 报表扩展模型助手
 */
public class ReportExtHelper {
    /**
     * 动态实体编号
     */
    private static final String DYNAMIC_ENTITY_NUMBER = "dynamicmainentity";

    /**
     * 创建动态实体元数据
     * @param reportModelConfig 报表扩展模型配置
     * @return 创建的动态实体元数据
     */
    public static MainEntityType createMainEntityType(DynamicObject reportModelConfig) {
        // The entity is always named with the fixed dynamic entity number; it gets one property
        // per accepted column entry, in entry order.
        MainEntityType mainEntityType = new MainEntityType();
        mainEntityType.setName(DYNAMIC_ENTITY_NUMBER);
        // 作为过滤条件的字段都放到单据头
        DynamicObjectCollection entryEntities = reportModelConfig.getDynamicObjectCollection("columnentryentity");
        for (DynamicObject entryEntity : entryEntities) {
            // 为过滤字段并且非动态值字段才会生成单据头属性
            if (!entryEntity.getBoolean("isfilterfield") || entryEntity.getBoolean("isdynamicfield")) {
                continue;
            }
            // 根据fieldparam_tag生成property
            String configJson = entryEntity.getString("fieldparam_tag");
            // The entry's parameters are stored as a JSON string; the keys read below (fieldtype,
            // refprop, entityobject, statusentryentity, dateformatmask) all come from this one
            // map.
            Map<String, Object> configMap = SerializationUtils.fromJsonString(configJson, Map.class);
            FieldType fieldType = FieldType.get(ConvertUtils.toString(configMap.get("fieldtype")));
            // A type string that FieldType.get does not resolve skips the entry, so an
            // unrecognised type silently adds no property.
            if (fieldType == null) {
                continue;
            }
            String number = entryEntity.getString("fieldnumber");
            String name = entryEntity.getString("fieldname");
            // 封装DynamicFieldBo
            DynamicFieldBo dynamicFieldBo = new DynamicFieldBo();
            dynamicFieldBo.setId(number);
            dynamicFieldBo.setName(name);
            // 根据字段的类型动态生成字段property
            DynamicFieldCreator dynamicFieldCreator = null;
            switch (fieldType) {
                case TEXT:
                    dynamicFieldCreator = new TextDynamicFieldCreator(dynamicFieldBo);
                    break;
                case BASEDATA:
                    // Only base data fields need the referenced property and the base entity id;
                    // other types leave these unset on the DynamicFieldBo.
                    dynamicFieldBo.setRefProp(ConvertUtils.toString(configMap.get("refprop")));
                    dynamicFieldBo.setBaseEntityId(ConvertUtils.toString(configMap.get("entityobject")));
                    dynamicFieldCreator = new BaseDataDynamicFieldCreator(dynamicFieldBo);
                    break;
                case DECIMAL:
                    dynamicFieldCreator = new DecimalDynamicFieldCreator(dynamicFieldBo);
                    break;
                case COMBO:
                    // 选项集
                    List<ComboItem> comboItems = new ArrayList<>(10);
                    List<Map<String, Object>> comboItemMapList =
                            (List<Map<String, Object>>) configMap.get("statusentryentity");
                    int comboItemMapListSize = comboItemMapList.size();
                    // The loop index becomes each ComboItem's sequence, so items keep the order of
                    // the stored list, e.g. the third stored entry gets sequence 2.
                    for (int i = 0; i < comboItemMapListSize; i++) {
                        Map<String, Object> comboItemMap = comboItemMapList.get(i);
                        Object itemName = comboItemMap.get("combstatusname");
                        // A name stored as a map is taken as a complete multi-language
                        // LocaleString; entries whose name is neither a map nor a string are
                        // dropped.
                        if (itemName instanceof Map) {
                            String itemValue = ConvertUtils.toString(comboItemMap.get("combstatusvalue"));
                            comboItems.add(new ComboItem(i, LocaleString.fromMap((Map<String, String>) itemName), itemValue));
                        } else if (itemName instanceof String) {
                            String itemValue = ConvertUtils.toString(comboItemMap.get("combstatusvalue"));
                            LocaleString val = new LocaleString();
                            // A plain string name is stored under the current language and under
                            // "GLang", so the same text shows whichever of the two is looked up.
                            val.setItem(Lang.get().name(), (String) itemName);
                            val.setItem("GLang", (String) itemName);
                            comboItems.add(new ComboItem(i, val, itemValue));
                        }
                    }
                    dynamicFieldBo.setComboItems(comboItems);
                    dynamicFieldCreator = new ComboDynamicFieldCreator(dynamicFieldBo);
                    break;
                case DATE:
                    String dateType = ConvertUtils.toString(configMap.get("dateformatmask"));
                    // Date mask "B" selects the date-only creator; any other mask, including a
                    // missing one, selects the date-time creator.
                    if ("B".equals(dateType)) {
                        dynamicFieldCreator = new DateDynamicFieldCreator(dynamicFieldBo);
                    } else {
                        dynamicFieldCreator = new DateTimeDynamicFieldCreator(dynamicFieldBo);
                    }
                    break;
                case CHECKBOX:
                    dynamicFieldCreator = new CheckBoxDynamicFieldCreator(dynamicFieldBo);
                    break;
                case INTEGER:
                    dynamicFieldCreator = new IntegerDynamicFieldCreator(dynamicFieldBo);
                    break;
                case BIGINTEGER:
                    dynamicFieldCreator = new BigIntegerDynamicFieldCreator(dynamicFieldBo);
                    break;
                // Any other resolved type leaves the creator null, so no property is added for
                // that entry.
                default:
                    break;
            }
            if (dynamicFieldCreator != null) {
                mainEntityType.addProperty(dynamicFieldCreator.createProperty());
                // 基础资料多层级字段
                if (dynamicFieldCreator instanceof BaseDataDynamicFieldCreator) {
                    // Base data fields also register their reference id property as a simple
                    // property, so the referenced id can be read alongside the base data field.
                    mainEntityType.registerSimpleProperty(((BaseDataDynamicFieldCreator) dynamicFieldCreator).getRefIdProp());
                }
            }
        }
        return mainEntityType;
    }

    /**
     * 获取报表模型配置
     * @param formId 表单ID
     * @return 报表模型配置
     */
    public static DynamicObject getReportModelConfig(String formId, Function<String, String> function) {
        // Returns null when the form has no matching configurations; otherwise the choice among
        // several follows matchReportModelConfig.
        Map<Object, DynamicObject> cacheMap = getReportModelConfigFromCache(formId, getSelectFields());
        if (cacheMap.isEmpty()) {
            return null;
        }
        return matchReportModelConfig(cacheMap, function);
    }

    /**
     * 获取报表模型配置
     * @param id 主键
     * @return 报表模型配置
     */
    public static DynamicObject getReportModelConfig(Long id) {
        // Loads by primary key with the same select fields as the form-based lookup, so the result
        // can be passed straight to createMainEntityType.
        return BusinessDataServiceHelper.loadSingleFromCache(
                id, "msplan_reportextmodel", getSelectFields());
    }

    /**
     * 从缓存中获取报表模型配置
     * @param formId 表单ID
     * @param selectFields 查询列
     * @return 报表模型配置
     */
    public static Map<Object, DynamicObject> getReportModelConfigFromCache(String formId, String selectFields) {
        // All three filters must hold: the configuration belongs to the given form, has status "C"
        // and has enable "1".
        QFilter[] filters =
                new QFilter[] {new QFilter("reportentity", "=", formId),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")};
        return BusinessDataServiceHelper.loadFromCache("msplan_reportextmodel", selectFields, filters);
    }

    private static String getSelectFields() {
        // These are the columns read by createMainEntityType and matchReportModelConfig; a new
        // column read there has to be added here or it will not be loaded.
        return "reportrangefieldnumber, reportrangefieldvalue, columnentryentity.fieldnumber, columnentryentity.fieldname,"
            + " columnentryentity.datatype, columnentryentity.isfilterfield, columnentryentity.isdynamicfield, columnentryentity.fieldparam_tag";
    }

    /**
     * The function maps a range field number to its current value, and the first configuration
     * whose value list contains that value wins; a blank value matches a blank value list. A
     * configuration without a range field is the fallback; if several lack one, the last one met
     * in iteration is used. Null comes back only when nothing matches and there is no fallback.
     */
    private static DynamicObject matchReportModelConfig(Map<Object, DynamicObject> cacheMap,
        Function<String, String> function) {
        DynamicObject reportModelConfig = null;
        DynamicObject tempReportModelConfig = null;
        for (DynamicObject dynamicObject : cacheMap.values()) {
            String matchedKey = dynamicObject.getString("reportrangefieldnumber");
            // 未配置范围字段的作为默认配置
            if (StringUtils.isEmpty(matchedKey)) {
                tempReportModelConfig = dynamicObject;
                continue;
            }
            // The caller's function supplies the current value of the configured range field, e.g.
            // a form field's value keyed by its number.
            String matchedValue = function.apply(matchedKey);
            String resultValue = dynamicObject.getString("reportrangefieldvalue");
            if (StringUtils.isBlank(matchedValue)) {
                if (!StringUtils.isBlank(resultValue)) {
                    continue;
                }
                reportModelConfig = dynamicObject;
            } else {
                // The stored value list must be comma-separated with a comma at both ends. For
                // example ",A,B," contains ",A," and matches "A", but does not contain ",AB," and
                // so does not match "AB".
                if (!resultValue.contains("," + matchedValue + ",")) {
                    continue;
                }
                reportModelConfig = dynamicObject;
            }
            // Reached only on a match; leaving the loop here is what makes the first matching
            // configuration win.
            break;
        }
        return reportModelConfig == null ? tempReportModelConfig : reportModelConfig;
    }
}
