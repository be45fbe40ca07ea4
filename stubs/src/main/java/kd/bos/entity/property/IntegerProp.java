/*
 * 宿主平台（kd.bos）的替身：整数字段。
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
