/*
 * 宿主平台（kd.bos）的替身：引用另一实体的属性，保存被引用的数据包或其主键。
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

    private String refEntityName;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String refEntityName) {
        setName(name);
        this.refEntityName = refEntityName;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public void setRefEntityName(String refEntityName) {
        this.refEntityName = refEntityName;
    }
}
