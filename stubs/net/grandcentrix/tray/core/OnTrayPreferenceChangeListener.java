// Stand-in for grandcentrix Tray's OnTrayPreferenceChangeListener (the library is not served here).
package net.grandcentrix.tray.core;

import java.util.Collection;

public interface OnTrayPreferenceChangeListener {
    void onTrayPreferenceChanged(Collection<TrayItem> items);
}
