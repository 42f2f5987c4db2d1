// Stand-in for grandcentrix Tray's TrayStorage (the library is not served here): only the storage
// type that modules name. The stand-in keeps every module in app-private SharedPreferences.
package net.grandcentrix.tray.core;

public abstract class TrayStorage {
    public enum Type {
        USER
    }
}
