/*
 * Stand-in of the host platform's dropdown item of a toolbar button.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 下拉菜单项替身
 */
public class DropdownItem {

    private final String operationKey;
    private final LocaleString title;

    public DropdownItem(String operationKey, LocaleString title) {
        this.operationKey = operationKey;
        this.title = title;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public LocaleString getTitle() {
        return title;
    }
}
