/*
 * Produces a BooleanProp for a check box field, configured only by the shared init call from the
 * field definition.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;

/**
 * 复选框字段创建器
 */
public class CheckBoxDynamicFieldCreator extends DynamicFieldCreator {

    public CheckBoxDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        return init(new BooleanProp());
    }
}
