/*
 * Stand-in of the host platform's multi-language text: one value.
 */
package kd.bos.dataentity.entity;

/**
 * 多语言文本替身
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
