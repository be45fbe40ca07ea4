/*
 * 宿主平台（kd.bos）的替身：文本字段。
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }
}
