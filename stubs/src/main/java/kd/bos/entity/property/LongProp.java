/*
 * 宿主平台（kd.bos）的替身：长整数的简单属性，例如基础资料字段的主键属性。
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }
}
