/*
 * Same as the integer creator, but it returns a new TextProp on every call, named and labelled by
 * the base class init.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

/**
 * 文本字段创建器
 */
public class TextDynamicFieldCreator extends DynamicFieldCreator {

    public TextDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new TextProp());
    }
}
