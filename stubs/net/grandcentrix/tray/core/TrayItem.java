// Stand-in for grandcentrix Tray's TrayItem (the library is not served here): one changed entry
// handed to change listeners; the value is null when the key was removed.
package net.grandcentrix.tray.core;

public class TrayItem {
    private final String key;
    private final String value;

    public TrayItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
