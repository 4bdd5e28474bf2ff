/*
 * Stand-in of the host platform's prepare-properties event: the field keys to load.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 准备字段事件参数替身
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
