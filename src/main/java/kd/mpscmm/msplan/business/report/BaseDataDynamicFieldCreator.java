/*
 * Builds a base data reference property from the field definition, pointing it at the base entity
 * and the property to display. It also offers a separate long property for the reference id.
 * getRefIdProp sets only that property's name, the field id plus "_id", so an id of material gives
 * material_id.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

/**
 * 基础资料字段创建器
 */
public class BaseDataDynamicFieldCreator extends DynamicFieldCreator {

    public BaseDataDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    public DynamicProperty createProperty() {
        BasedataProp basedataProp = init(new BasedataProp());
        basedataProp.setBaseEntityId(dynamicFieldBo.getBaseEntityId());
        basedataProp.setDisplayProp(dynamicFieldBo.getRefProp());
        return basedataProp;
    }

    /**
     * 基础资料主键属性：字段标识_id
     */
    public LongProp getRefIdProp() {
        LongProp refIdProp = new LongProp();
        refIdProp.setName(dynamicFieldBo.getId() + "_id");
        return refIdProp;
    }
}
