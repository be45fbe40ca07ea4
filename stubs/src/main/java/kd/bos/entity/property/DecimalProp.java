/*
 * 宿主平台（kd.bos）的替身：小数字段。
 */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
