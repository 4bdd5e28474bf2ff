/*
 * Stand-in of the host platform's toolbar button: operation key, caption and dropdown items.
 */
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

/**
 * 工具栏按钮替身
 */
public class BarItemAp extends ControlAp<Object> {

    private final String operationKey;
    private final LocaleString name;
    private final List<DropdownItem> dropdownItems;

    public BarItemAp(String operationKey, LocaleString name, List<DropdownItem> dropdownItems) {
        this.operationKey = operationKey;
        this.name = name;
        this.dropdownItems = dropdownItems;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public LocaleString getName() {
        return name;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
