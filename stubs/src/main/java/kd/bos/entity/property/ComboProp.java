/*
 * 宿主平台（kd.bos）的替身：下拉列表字段，带选项。
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

public class ComboProp extends FieldProp {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
