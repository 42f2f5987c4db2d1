/*
 * Plain row model for the settings lists. Each factory sets a numeric type code and only the
 * fields that row type uses, and leaves the rest at Java defaults. The codes used are 7 for a
 * title, 0 for an option, 1 for a section, 3 for a checkbox, 2 for a choice, and 8 for both the
 * add button and the link. Choice rows carry an options object, such as an OptionRange, that
 * converts between a list index, its label and the stored value.
 */
package com.bravetro.xiialive.fragment.settings;

public final class SettingItem {
    public int type;
    public int id;
    public int titleRes;
    public int summaryRes;
    public String text;
    public int extra;
    /**
     * Boxed current value. It is a Boolean for checkboxes and whatever the options object stores
     * for choices, such as a Float volume or Integer milliseconds.
     */
    public Object value;
    public boolean checked;
    public boolean visible;
    /**
     * Settings key under which the value is stored.
     */
    public String key;
    /**
     * Typed as Object. Choice rows in the alarm loader pass an OptionRange here.
     */
    public Object options;
    public boolean enabled;

    public static interface ChoiceModel {
        int indexOf(Object obj);

        Object getItem(int i);

        void setItem(int i, Object obj);

        String[] getKeys();

        String getLabel(int i);

        boolean isEnabled(int i);
    }
    /**
     * Indexes run from 0 to getCount. getValue and indexOf convert between an index and the stored
     * value, and getLabel gives that index's display text.
     */
    public static interface OptionRange {
        int getCount();

        int indexOf(Object obj);

        String getLabel(int i);

        Object getValue(int i);
    }

    /**
     * The checked flag is the only extra state a title carries.
     */
    public static SettingItem createTitle(int id, int summaryRes, boolean checked) {
        SettingItem item = new SettingItem();
        item.type = 7;
        item.id = id;
        item.summaryRes = summaryRes;
        item.checked = checked;
        return item;
    }

    public static SettingItem createOptionItem(int id, int titleRes, int summaryRes, boolean enabled) {
        SettingItem item = new SettingItem();
        item.type = 0;
        item.id = id;
        item.titleRes = titleRes;
        item.summaryRes = summaryRes;
        item.enabled = enabled;
        return item;
    }

    public static SettingItem createSection(int id, int summaryRes) {
        SettingItem item = new SettingItem();
        item.type = 1;
        item.id = id;
        item.summaryRes = summaryRes;
        return item;
    }

    public static SettingItem createCheckbox(int id, int titleRes, int summaryRes, boolean enabled, String key, boolean checked) {
        SettingItem item = new SettingItem();
        item.type = 3;
        item.id = id;
        item.titleRes = titleRes;
        item.summaryRes = summaryRes;
        item.enabled = enabled;
        item.key = key;
        // The flag is boxed into value, not stored in checked.
        item.value = Boolean.valueOf(checked);
        return item;
    }

    public static SettingItem createChoice(int id, int titleRes, int summaryRes, boolean enabled, Object options, String key, Object value) {
        SettingItem item = new SettingItem();
        item.type = 2;
        item.id = id;
        item.titleRes = titleRes;
        item.summaryRes = summaryRes;
        item.enabled = enabled;
        item.options = options;
        item.key = key;
        item.value = value;
        return item;
    }

    /**
     * Shares type 8 with createLink. The two differ only in setting extra instead of text.
     */
    public static SettingItem createAddButton(int id, int summaryRes, int extra, boolean checked) {
        SettingItem item = new SettingItem();
        item.type = 8;
        item.id = id;
        item.summaryRes = summaryRes;
        item.extra = extra;
        item.checked = checked;
        return item;
    }

    public static SettingItem createLink(int id, int summaryRes, String text, boolean checked) {
        SettingItem item = new SettingItem();
        item.type = 8;
        item.id = id;
        item.summaryRes = summaryRes;
        item.text = text;
        item.checked = checked;
        return item;
    }

    /**
     * Package-private, so rows outside this package can only be made through the factories.
     */
    SettingItem() {
    }
}
