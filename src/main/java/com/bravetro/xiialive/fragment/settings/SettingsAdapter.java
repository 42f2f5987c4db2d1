/*
 * Base RecyclerView adapter that draws a list of SettingItem rows, where each item's type picks
 * one of six holders: arrow, click, selector, switch, divider or subtitle. Holders keep a
 * reference to the adapter and route input back through it. Row clicks go via handleClick to
 * SettingsListener.onItemClick, and help icons go via showDropdown to a shared HelpPopup.
 * Switches, the slider and the choice dialog write the new value into the item and into
 * UserSettings under the item's key, then call onItemValueChanged. Before acting, handleClick, the
 * switch, the slider opening and the choice pick each require the item's enabled flag to be false
 * or listener.canChange() to be true.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.dialog.InputDialog;
import com.bravetro.xiialive.dialog.ListDialog;
import com.bravetro.xiialive.popup.HelpPopup;
import com.bravetro.xiialive.popup.SeekPopup;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.widget.SwitchView;

import java.util.LinkedList;
import java.util.List;

public abstract class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row with a value label that opens either a single-choice list dialog or a shared slider
     * popup, depending on the type of the item's options.
     */
    public static final class SelectorViewHolder extends RecyclerView.ViewHolder {

        private SettingsAdapter adapter;

        TextView titleView;
        TextView selectorView;
        View helpView;
        View disableLayer;

        View.OnClickListener selectorClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The item is looked up at click time from the holder's current adapter position.
                SettingItem item = adapter.items.get(getAdapterPosition());
                // ChoiceModel options open a list dialog with the current value preselected. The
                // edit check is applied later in ChoiceDialogListener, when a choice is picked.
                if (item.options instanceof SettingItem.ChoiceModel) {
                    SettingItem.ChoiceModel values = (SettingItem.ChoiceModel) item.options;
                    ListDialog dialog = new ListDialog(adapter.context);
                    dialog.setTitle(item.summaryRes);
                    dialog.showSingleChoice(values.getKeys(),
                            values.indexOf(item.value),
                            adapter.new ChoiceDialogListener(SelectorViewHolder.this, item));
                    dialog.show();
                } else {
                    // Any other options are treated as an OptionRange, and the slider opens only
                    // when the item's enabled flag is false or the listener allows changes.
                    if (!item.enabled || adapter.listener.canChange()) {
                        SettingItem.OptionRange values = (SettingItem.OptionRange) item.options;

                        // One SeekPopup is created lazily and shared by every selector row, so its
                        // anchor, base and listener are reset on each opening.
                        if (adapter.seekPopup == null) {
                            adapter.seekPopup = new SeekPopup(adapter.context);
                        }
                        SeekPopup seekPopup = adapter.seekPopup;
                        int width = itemView.getWidth();
                        int index = values.indexOf(item.value);
                        int count = values.getCount();
                        SliderListener sliderListener = adapter.new SliderListener(SelectorViewHolder.this, item);
                        PopupWindow popupWindow = seekPopup.window;
                        View contentView = popupWindow.getContentView();

                        seekPopup.anchorView = selectorView;
                        seekPopup.valueBase = 0;
                        seekPopup.listener = sliderListener;
                        // The bar spans 0 to the option count and starts at the index of the
                        // current value.
                        seekPopup.seekBar.setMax(count);
                        seekPopup.seekBar.setProgress(index);

                        // match the popup width to the row
                        if (width > 0) {
                            // A zero width means the row has not been laid out yet; the holder
                            // then keeps whatever layout params it already had.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.LEFT;
                            seekPopup.seekBarHolder.setLayoutParams(params);
                        }

                        // The popup is first shown at the window's top-left so it exists. It is
                        // then measured with unspecified specs to get its natural height and moved
                        // by update under the selector, raised by edgeOffset. Width -1 keeps the
                        // current width.
                        popupWindow.showAtLocation(selectorView, Gravity.TOP | Gravity.LEFT, 0, 0);
                        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int measuredHeight = contentView.getMeasuredHeight();
                        popupWindow.update(selectorView, 0, -seekPopup.edgeOffset, -1, measuredHeight);

                        // isAboveAnchor reflects where the update placed the popup, so the
                        // background arrow matches the side the popup ended up on.
                        if (popupWindow.isAboveAnchor()) {
                            seekPopup.seekBarHolder.setBackgroundResource(R.drawable.popup_bg_above_right_skin_dark);
                        } else {
                            seekPopup.seekBarHolder.setBackgroundResource(R.drawable.popup_bg_below_right_skin_dark);
                        }
                    }
                }
            }
        };

        /**
         * Opens this row's help text in the shared help popup.
         */
        View.OnClickListener helpClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.showDropdown(SelectorViewHolder.this, v);
            }
        };

        public SelectorViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            this.adapter = adapter;

            helpView = view.findViewById(R.id.help);
            helpView.setOnClickListener(helpClick);

            titleView = (TextView) view.findViewById(R.id.title);

            selectorView = (TextView) view.findViewById(R.id.selector);
            selectorView.setSingleLine();
            selectorView.setOnClickListener(selectorClick);
            selectorView.setVisibility(View.VISIBLE);

            disableLayer = view.findViewById(R.id.disableLayer);
        }
    }

    /**
     * Plain row whose whole view is clickable and goes through handleClick.
     */
    public static final class ClickViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        private SettingsAdapter adapter;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.handleClick(ClickViewHolder.this);
            }
        };

        public ClickViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            this.adapter = adapter;

            titleView = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Navigation row: the whole row goes through handleClick and the help icon opens the help
     * popup. It shares its layout with selector and switch rows, and each holder makes its own
     * control visible.
     */
    public static final class ArrowViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        View helpView;
        View disableLayer;

        private SettingsAdapter adapter;

        View.OnClickListener rowClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                adapter.handleClick(ArrowViewHolder.this);
            }
        };

        View.OnClickListener helpClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.showDropdown(ArrowViewHolder.this, v);
            }
        };

        public ArrowViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            this.adapter = adapter;

            view.setOnClickListener(rowClick);

            helpView = view.findViewById(R.id.help);
            helpView.setOnClickListener(helpClick);

            titleView = (TextView) view.findViewById(R.id.title);
            disableLayer = view.findViewById(R.id.disableLayer);

            // force arrow view to VISIBLE
            view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row with an on/off switch bound to a Boolean item value.
     */
    public static final class SwitchViewHolder extends RecyclerView.ViewHolder {

        private SettingsAdapter adapter;

        TextView titleView;
        SwitchView switchView;
        View helpView;
        View disableLayer;

        SwitchView.OnToggleListener switchListener = new SwitchView.OnToggleListener() {

            @Override
            public void onToggle(View v, boolean enabled, boolean userTriggered) {
                // Only user-triggered toggles are handled, so changes reported with the flag false
                // never write preferences or notify the listener.
                if (userTriggered) {
                    SettingItem item = adapter.items.get(getAdapterPosition());
                    // If allowed, the new state goes to the item, to UserSettings under the item's
                    // key and to the listener. Otherwise the switch is flipped back to its
                    // previous state.
                    if (!item.enabled || adapter.listener.canChange()) {
                        item.value = enabled;
                        adapter.preferences.put(item.key, enabled);
                        adapter.listener.onItemValueChanged(item.id, enabled);
                    } else {
                        // revert change
                        switchView.setChecked(!enabled);
                    }
                }
            }
        };

        View.OnClickListener helpClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.showDropdown(SwitchViewHolder.this, v);
            }
        };

        public SwitchViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            this.adapter = adapter;

            helpView = view.findViewById(R.id.help);
            helpView.setOnClickListener(helpClick);

            titleView = (TextView) view.findViewById(R.id.title);

            // The switch sits in a ViewStub that is inflated once per holder; inflate returns the
            // new view.
            switchView = (SwitchView) ((ViewStub) view.findViewById(R.id.switcher)).inflate();
            switchView.setOnToggleListener(switchListener);
            switchView.setVisibility(View.VISIBLE);

            disableLayer = view.findViewById(R.id.disableLayer);
        }
    }

    /**
     * Section header row; its click goes through handleClick like other rows.
     */
    public static final class DividerViewHolder extends RecyclerView.ViewHolder {

        private SettingsAdapter adapter;

        TextView titleView;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.handleClick(DividerViewHolder.this);
            }
        };

        public DividerViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            this.adapter = adapter;

            titleView = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Row with a title and an optional second line taken from item.extra or item.text.
     */
    public static final class SubtitleViewHolder extends RecyclerView.ViewHolder {

        private SettingsAdapter adapter;

        TextView titleView;
        TextView subtitleView;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.handleClick(SubtitleViewHolder.this);
            }
        };

        public SubtitleViewHolder(View view, SettingsAdapter adapter) {
            super(view);

            view.setOnClickListener(clickListener);

            this.adapter = adapter;
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subTitle);
        }
    }

    /**
     * Package-visible because the nested holders and listeners read these fields through their
     * adapter reference.
     */
    Context context;

    /**
     * Created on first slider use and reused afterwards, as is the help popup below.
     */
    SeekPopup seekPopup;

    private HelpPopup dropdownPopup;


    /**
     * Final so every holder sees the same list; setItems replaces its contents in place.
     */
    final List<SettingItem> items;

    UserSettings preferences;

    SettingsListener listener;

    public SettingsAdapter(Context context, UserSettings preferences, SettingsListener listener) {
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
        this.items = new LinkedList<>();
    }

    /**
     * Copies data into the existing list, and null leaves it empty; the whole list is refreshed
     * each time.
     */
    public final void setItems(List<SettingItem> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as view type: 0 arrow, 1 click, 2 selector, 3 switch, 7
        // divider, 8 subtitle.
        return this.items.get(position).type;
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Any other type leaves holder null.
        switch (viewType) {
            case 0:
                holder = new ArrowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent, false), this);
                break;

            case 1:
                holder = new ClickViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item_hot, parent, false), this);
                break;

            case 2:
                holder = new SelectorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent, false), this);
                break;

            case 3:
                holder = new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent, false), this);
                break;

            case 7:
                holder = new DividerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_divider_item, parent, false), this);
                break;

            case 8:
                holder = new SubtitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting_standard, parent, false), this);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingItem item = this.items.get(position);

        switch (item.type) {
            case 0:
                ArrowViewHolder arrow = (ArrowViewHolder) holder;

                // The help icon shows only when titleRes is positive, since that resource is the
                // text the help popup displays. The disable layer is shown when item.visible is
                // true.
                arrow.helpView.setVisibility(item.titleRes > 0 ? View.VISIBLE : View.GONE);
                arrow.titleView.setText(item.summaryRes);
                arrow.disableLayer.setVisibility(item.visible ? View.VISIBLE : View.GONE);
                break;

            case 1:
                ClickViewHolder click = (ClickViewHolder) holder;
                click.titleView.setText(item.summaryRes);
                break;

            case 2:
                SelectorViewHolder selector = (SelectorViewHolder) holder;
                selector.helpView.setVisibility(item.titleRes > 0 ? View.VISIBLE : View.GONE);
                selector.titleView.setText(item.summaryRes);
                selector.disableLayer.setVisibility(item.visible ? View.VISIBLE : View.GONE);

                // The label is the option at the index of the current value; a value found at
                // index 2 shows the third label.
                if (item.options instanceof SettingItem.ChoiceModel) {
                    SettingItem.ChoiceModel values = (SettingItem.ChoiceModel) item.options;
                    selector.selectorView.setText(values.getLabel(values.indexOf(item.value)));
                } else {
                    SettingItem.OptionRange values = (SettingItem.OptionRange) item.options;
                    selector.selectorView.setText(values.getLabel(values.indexOf(item.value)));
                }
                break;

            case 3:
                SwitchViewHolder switcher = (SwitchViewHolder) holder;
                switcher.helpView.setVisibility(item.titleRes > 0 ? View.VISIBLE : View.GONE);
                switcher.titleView.setText(item.summaryRes);
                // item.value must be a Boolean here, or the cast and unboxing fail.
                switcher.switchView.setChecked((Boolean) item.value);
                switcher.disableLayer.setVisibility(item.visible ? View.VISIBLE : View.GONE);
                break;

            case 7:
                DividerViewHolder divider = (DividerViewHolder) holder;
                // Section titles are shown in upper case using the default locale; item.checked
                // decides whether the row is enabled.
                divider.titleView.setText(context.getString(item.summaryRes).toUpperCase());
                divider.itemView.setEnabled(item.checked);
                break;

            case 8:
                SubtitleViewHolder subtitle = (SubtitleViewHolder) holder;
                subtitle.titleView.setText(item.summaryRes);

                // A positive extra resource id wins over text. With neither, the second line is
                // hidden and only the title shows.
                if (item.extra > 0) {
                    subtitle.subtitleView.setVisibility(View.VISIBLE);
                    subtitle.subtitleView.setText(item.extra);

                } else if (item.text != null) {
                    subtitle.subtitleView.setVisibility(View.VISIBLE);
                    subtitle.subtitleView.setText(item.text);

                } else {
                    subtitle.subtitleView.setVisibility(View.GONE);
                }
                subtitle.itemView.setEnabled(item.checked);
                break;
        }
    }

    /**
     * Shared by the help icons of arrow, selector and switch rows; the popup is built once and
     * given the row's width.
     */
    final void showDropdown(RecyclerView.ViewHolder holder, View anchor) {
        SettingItem item = this.items.get(holder.getAdapterPosition());

        if (dropdownPopup == null) {
            dropdownPopup = new HelpPopup(context);
        }

        int width = holder.itemView.getWidth();

        dropdownPopup.showHelp(anchor, width, item.titleRes);
    }

    /**
     * Rows act only when the item's enabled flag is false or the listener allows changes;
     * otherwise the click is dropped without feedback.
     */
    final void handleClick(RecyclerView.ViewHolder holder) {
        SettingItem item = this.items.get(holder.getAdapterPosition());

        if (!item.enabled || this.listener.canChange()) {
            this.listener.onItemClick(item.id);
        }
    }

    /**
     * Callbacks from the adapter to its owner: canChange gates edits, onItemValueChanged reports a
     * newly stored value and onItemClick reports a row click by item id.
     */
    public interface SettingsListener {
        boolean canChange();

        void onItemValueChanged(int id, Object value);

        void onItemClick(int id);
    }

    /**
     * Links the shared slider popup to the one selector row and item it was opened for.
     */
    private final class SliderListener implements SeekPopup.ValueListener {

        SelectorViewHolder holder;
        SettingItem item;
        SettingItem.OptionRange values;

        public SliderListener(SelectorViewHolder holder, SettingItem item) {
            this.holder = holder;
            this.item = item;
            this.values = (SettingItem.OptionRange) item.options;
        }

        @Override
        public void onValueChanged(int value) {
            // While dragging, only the label follows the slider; nothing is stored until the value
            // is committed.
            holder.selectorView.setText(values.getLabel(value));
        }

        @Override
        public void onValueCommitted(int value) {
            // The slider index is mapped back to the option value. Float values are stored as
            // float, and anything else must be an Integer.
            item.value = values.getValue(value);

            if (item.value instanceof Float) {
                preferences.put(item.key, ((Float) item.value).floatValue());
            } else {
                preferences.put(item.key, ((Integer) item.value).intValue());
            }
            listener.onItemValueChanged(item.id, item.value);
        }
    }

    private final class ChoiceDialogListener implements DialogInterface.OnClickListener {

        SelectorViewHolder holder;
        SettingItem item;
        SettingItem.ChoiceModel values;

        public ChoiceDialogListener(SelectorViewHolder holder, SettingItem item) {
            this.holder = holder;
            this.item = item;
            this.values = (SettingItem.ChoiceModel) item.options;
        }

        @Override
        public void onClick(DialogInterface dialog, final int which) {
            // The edit check happens when a choice is picked, not when the dialog opens.
            if (!item.enabled || listener.canChange()) {
                // An option reported as enabled is edited first. The user types text, prefilled
                // from the option's current String item, and that text is stored in the model
                // before the choice is applied.
                if (values.isEnabled(which)) {
                    InputDialog input = new InputDialog(context);
                    input.setTitle(values.getLabel(which));
                    input.setInputText((String) values.getItem(which));

                    input.show(new InputDialog.InputResultListener() {

                        @Override
                        public void onResult(String input) {
                            values.setItem(which, input);
                            applyChoice(which);
                        }
                    });
                } else {
                    applyChoice(which);
                }
            }
        }

        private void applyChoice(int which) {
            // Updates the label, the item value and UserSettings, then notifies the listener.
            // String values are stored as strings, and anything else must be an Integer.
            holder.selectorView.setText(values.getLabel(which));

            item.value = values.getItem(which);
            if (item.value instanceof String) {
                preferences.put(item.key, (String) item.value);
            } else {
                preferences.put(item.key, ((Integer) item.value).intValue());
            }

            listener.onItemValueChanged(item.id, item.value);
        }
    }
}
