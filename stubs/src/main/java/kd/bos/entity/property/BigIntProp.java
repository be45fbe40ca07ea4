/*
 * 宿主平台（kd.bos）的替身：长整数字段。
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
    }
}
