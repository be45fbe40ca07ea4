/*
 * Base class for turning a DynamicFieldBo into a platform DynamicProperty. Each subclass picks the
 * property type in createProperty and passes it through init. init copies the field id into the
 * property name and wraps the field name as a localized display name.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态字段属性创建器
 */
public abstract class DynamicFieldCreator {

    protected final DynamicFieldBo dynamicFieldBo;

    protected DynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        this.dynamicFieldBo = dynamicFieldBo;
    }

    /**
     * 创建字段属性
     */
    public abstract DynamicProperty createProperty();

    /**
     * 设置属性标识（字段标识）与显示名称（字段名称）
     */
    protected <T extends DynamicProperty> T init(T property) {
        property.setName(dynamicFieldBo.getId());
        property.setDisplayName(new LocaleString(dynamicFieldBo.getName()));
        return property;
    }
}
