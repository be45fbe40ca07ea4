/*
 * 宿主平台（kd.bos）的替身：日期时间字段。
 */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
