/*
 * Stand-in of the host platform's metadata store: a form's metadata id is its number when the
 * project ships its metadata resource, and its runtime metadata is the toolbars read from it.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.stub.Meta;

/**
 * 元数据访问替身
 */
public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.of(number) == null ? null : number;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        JsonObject meta = Meta.of(id);
        FormMetadata form = toolbar(meta.getAsJsonArray("form"));
        form.getItems().add(new BillFormAp(toolbar(meta.getAsJsonArray("list"))));
        return form;
    }

    private static FormMetadata toolbar(JsonArray buttons) {
        List<ControlAp<?>> items = new ArrayList<>();
        for (JsonElement element : buttons) {
            JsonObject button = element.getAsJsonObject();
            List<DropdownItem> dropdown = new ArrayList<>();
            if (button.has("dropdown")) {
                for (JsonElement item : button.getAsJsonArray("dropdown")) {
                    dropdown.add(new DropdownItem(key(item.getAsJsonObject()), caption(item.getAsJsonObject())));
                }
            }
            items.add(new BarItemAp(key(button), caption(button), dropdown));
        }
        return new FormMetadata(items);
    }

    private static String key(JsonObject button) {
        return button.has("key") ? button.get("key").getAsString() : null;
    }

    private static LocaleString caption(JsonObject button) {
        return new LocaleString(button.get("caption").getAsString());
    }
}
