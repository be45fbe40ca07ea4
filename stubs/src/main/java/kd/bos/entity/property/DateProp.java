/*
 * 宿主平台（kd.bos）的替身：日期字段（只含日期）。
 */
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
