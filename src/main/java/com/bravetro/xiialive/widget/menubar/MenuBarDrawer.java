/*
 * Builds and drives the vertical list of drawer rows that edit a MenuOptions model: an optional
 * scan button, group-by and sort rows, one removable row per active filter, and a row with reset
 * and add-filter buttons. rebuildItems recreates every row from filterModel's pending values and
 * keeps filterOptions' excluded categories in step with them. Row buttons carry action ids that
 * the shared click listeners dispatch on. Choices picked in a ListDialog return through
 * OptionDialogListener, which updates the model and then either refreshes the row label or
 * rebuilds. filterModel and the option arrays must be set before rebuildItems or any click, and
 * setDrawerView makes closing the drawer commit the model.
 */
package com.bravetro.xiialive.widget.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.dialog.ListDialog;
import com.bravetro.xiialive.util2.FontCache;
import com.bravetro.xiialive.widget.ExTextView;
import com.bravetro.xiialive.widget.CSlidingDrawer;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Silences lint's default-locale warning for the toUpperCase call on the audio quality label.
 */
@SuppressLint("DefaultLocale")
public class MenuBarDrawer extends LinearLayoutCompat {

    /**
     * Host callbacks: scan requests carry selectedIndex as the media type, and onPremiumRequired
     * fires when a non-premium user picks a premium-only category in the add-filter dialog.
     */
    public interface MenuBarDrawerListener {
        /**
         * Fired when scan is requested.
         */
        void onScanRequested(int mediaType);

        void onPremiumRequired();
    }

    /**
     * Passed unchanged as the media type of onScanRequested; nothing in this class writes it.
     */
    public int selectedIndex;
    /**
     * rebuildItems and every click listener read this model without a null check; only the
     * drawer-close listener checks it. Assign it before building rows.
     */
    public MenuOptions filterModel;
    /**
     * Weak, so this view does not keep the drawer alive; setDrawerView sets it.
     */
    public WeakReference<CSlidingDrawer> drawerRef;

    private MenuBarDrawerListener drawerListener;

    private LayoutInflater inflater;

    /**
     * optionIds and optionValues are parallel arrays, matched by index, holding the filter
     * categories and the entries the add-filter dialog shows for them. Ids 0 to 4 are audio
     * quality, audio format, bitrate, minimum bitrate and maximum bitrate, as rebuildItems maps
     * them. excludedIds holds the categories already shown as rows. visibleIds and visibleValues
     * hold what the add-filter dialog last offered, so a picked index maps back to a category.
     */
    public final class FilterOptions {
        public int[] optionIds;
        public int[] optionValues;

        public int[] visibleIds;
        public int[] visibleValues;

        public HashSet<Integer> excludedIds = new HashSet<Integer>();

        /**
         * A set, so excluding an id twice or including an absent id leaves it unchanged.
         */
        public final void excludeId(int id) {
            excludedIds.add(id);
        }

        public final void includeId(int id) {
            excludedIds.remove(id);
        }

    }

    /**
     * One instance lives as long as this view; the host must fill optionIds and optionValues
     * before rows are built, or no filter rows appear.
     */
    public FilterOptions filterOptions = new FilterOptions();

    public MenuBarDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Vertical orientation with middle dividers puts a line between consecutive rows but none
        // above the first row or below the last.
        setOrientation(LinearLayoutCompat.VERTICAL);

        Resources res = context.getResources();
        Drawable vertDivider = res.getDrawable(R.drawable.mb_drawer_divider_line_h);
        setDividerDrawable(vertDivider);
        setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE);

        // Kept for rebuildItems, which inflates every row again on each call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MenuBarDrawer(Context context){
        this(context,null);
    }

    public MenuBarDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Resolves labelOption as a string resource id, then builds the row through createItem.
     */
    private View createItemFromResource(int labelResourceId, int actionId, int labelOption, boolean showDelete,
            LayoutInflater inflater) {
            return createItem(labelResourceId, actionId,
                    getResources().getString(labelOption),
                    showDelete,
                    inflater);
    }

    private View createItem(int labelResourceId, int actionId, String labelOption, boolean showDelete,
            LayoutInflater inflater) {
        // Inflated with this view as parent so layout params resolve, but not attached; callers
        // add the row.
        final View view = inflater.inflate(R.layout.mb_drawer_item_selector, this, false);
        ((TextView) view
                .findViewById(R.id.tvTitle)).setText(labelResourceId);
        final TextView tvOption = (TextView) view.findViewById(R.id.tvOption);
        tvOption.setText(labelOption);

        final View btnOptions = view.findViewById(R.id.btnOptions);
        // The button takes the action id so optionsClickListener can tell rows apart by id alone.
        // Its tag carries the option TextView that a dialog choice later updates.
        btnOptions.setId(actionId);
        btnOptions.setTag(tvOption);
        btnOptions.setOnClickListener(optionsClickListener);

        // Rows without delete hide the whole remove area. Otherwise the remove button gets the
        // same action id, so removeClickListener knows which filter to clear.
        if (!showDelete) {
            view.findViewById(R.id.llStaticRemove).setVisibility(View.GONE);
        } else {
            final View btnRemove = view.findViewById(R.id.btnRemove);
            btnRemove.setId(actionId);
            btnRemove.setOnClickListener(removeClickListener);
        }

        return view;
    }

    /**
     * Commits the model once the drawer reports it has closed, so filter edits made through the
     * model's setters are committed at that point. The null check covers a close before any model
     * is assigned.
     */
    private CSlidingDrawer.OnDrawerCloseListener drawerCloseListener = new CSlidingDrawer.OnDrawerCloseListener() {
        @Override
        public final void onDrawerClosed() {
            if (filterModel != null)
                filterModel.commit();
        }
    };

    /**
     * Registers the close listener and then stores the reference; a later call replaces the drawer
     * that closeDrawer and setDrawerEnabled use.
     */
    public void setDrawerView(CSlidingDrawer view) {
        view.setOnDrawerCloseListener(drawerCloseListener);
        this.drawerRef = new WeakReference<CSlidingDrawer>(view);
    }

    /**
     * Reacts to the sort row's direction toggle, which carries the sort action id. Checked maps to
     * direction 1 and unchecked to 0. The value goes into both pending and applied, and the config
     * listener is notified at once, but only when the direction actually changed.
     */
    private CompoundButton.OnCheckedChangeListener sortOrderListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final int actionId = buttonView.getId();
            if (R.id.menubar_sort_by == actionId) {
                final MenuOptions model = filterModel;
                final int sortDirection = isChecked ? 1 : 0;
                if (model.pending.sortDirection != sortDirection) {
                    model.pending.sortDirection = sortDirection;
                    model.applied.sortDirection = sortDirection;
                    model.config.listener.onChanged();
                }
            }
        }
    };

    /**
     * Drives the drawer through its animated toggle; it does nothing when setDrawerView has not
     * been called.
     */
    public final void closeDrawer() {
        if (drawerRef != null) {
            drawerRef.get().toggleWithAnimation();
        }
    }

    /**
     * Clearing a filter sets its value to -1, the unset marker. rebuildItems then drops the
     * filter's row and offers the category again in the add-filter dialog.
     */
    private OnClickListener removeClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            final int actionId = v.getId();

            if (R.id.menubar_filter_audio_quality == actionId) {
                filterModel.setAudioQuality(-1);
            }
            else if (R.id.menubar_filter_audio_format == actionId) {
                filterModel.setAudioFormat(-1);
            }
            else if (R.id.menubar_filter_bitrate == actionId) {
                filterModel.setBitrate(-1);
            }
            else if (R.id.menubar_filter_bitrate_min == actionId) {
                filterModel.setMinBitrate(-1);
            }
            else if (R.id.menubar_filter_bitrate_max == actionId) {
                filterModel.setMaxBitrate(-1);
            }

            rebuildItems();
        }
    };

    private OnClickListener optionsClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            final int actionId = v.getId();
            final Context context = getContext();

            // The local copy shadows the field, so every branch reads the same model reference.
            final MenuOptions filterModel = MenuBarDrawer.this.filterModel;

            // Scan toggles the drawer and reports selectedIndex to the host as the media type.
            if (R.id.menubar_scan == actionId) {
                if (drawerRef != null) {
                    drawerRef.get().toggleWithAnimation();
                }

                if (drawerListener != null) {
                    drawerListener.onScanRequested(selectedIndex);
                }
            }
            else if (R.id.menubar_reset_filters == actionId) {
                // cancel discards the model's pending changes. The rebuild is posted, so it runs
                // after this click handler has returned rather than inside the clicked button's
                // own callback.
                filterModel.cancel();
                closeDrawer();
                post(new Runnable() {
                    @Override
                    public void run() {
                        rebuildItems();
                    }
                });
            }
            else if (R.id.menubar_add_filter == actionId) {
                final TextView tv = (TextView) v.getTag();
                final FilterOptions options = filterOptions;

                // Collect the filter categories that are not shown yet.
                final int availableSize = options.optionIds.length - options.excludedIds.size();
                // availableSize assumes every excluded id is one of optionIds. For example,
                // optionIds {0,1,2,3,4} with 1 and 2 excluded gives 3, ids {0,3,4} and values
                // optionValues[0], [3] and [4]. i tracks the position in optionIds, and k tracks
                // the next free slot.
                if (availableSize > 0) {
                    final int[] ids = new int[availableSize];
                    final int[] values = new int[availableSize];

                    int i = 0;
                    int k = 0;
                    for (int id : options.optionIds) {
                        if (!options.excludedIds.contains(id)) {
                            ids[k] = id;
                            values[k] = options.optionValues[i];
                            k++;
                        }

                        i++;
                    }

                    options.visibleIds = ids;
                    options.visibleValues = values;

                } else {
                    // With every category shown, the dialog receives null choices; rebuildItems
                    // enables the add button only while some category remains.
                    options.visibleIds = null;
                    options.visibleValues = null;
                }

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.menu_bar_drawer_filters_add);
                // The index the user picks refers to visibleIds, which OptionDialogListener reads
                // back.
                dialog.showIntChoices(filterOptions.visibleValues,
                        new OptionDialogListener(tv, actionId));
                dialog.show();
            }
            else if (R.id.menubar_group_by == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.menu_bar_drawer_group_by);
                // -1 means nothing is chosen yet, so a plain list is shown; otherwise the current
                // choice is preselected. The sort and filter branches below apply the same rule to
                // their own pending field.
                if (-1 == filterModel.pending.groupBy) {
                    dialog.showIntChoices(filterModel.config.groupByLabelIds,
                            new OptionDialogListener(tv, actionId));
                } else {
                    dialog.showSingleChoice(filterModel.config.groupByLabelIds, filterModel.pending.groupBy,
                            new OptionDialogListener(tv, actionId));
                }

                dialog.show();
            }
            else if (R.id.menubar_sort_by == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.menu_bar_drawer_sort_by);

                if (-1 == filterModel.pending.sortOrder) {
                    dialog.showIntChoices(filterModel.config.sortOrderLabelIds, new OptionDialogListener(tv, actionId));
                } else {
                    dialog.showSingleChoice(filterModel.config.sortOrderLabelIds, filterModel.pending.sortOrder,
                            new OptionDialogListener(tv, actionId));
                }

                dialog.show();
            }
            else if (R.id.menubar_filter_audio_quality == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.filter_audio_quality);
                if (-1 == filterModel.pending.audioQuality) {
                    dialog.showIntChoices(MenuOptions.getAudioQualityLabelIds(),
                            new OptionDialogListener(tv, actionId));
                } else {
                    dialog.showSingleChoice(MenuOptions.getAudioQualityLabelIds(),
                            filterModel.pending.audioQuality,
                            new OptionDialogListener(tv, actionId));
                }

                dialog.show();
            }
            else if (R.id.menubar_filter_audio_format == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.filter_audio_format);

                // Audio format labels come from the model's config, while quality and bitrate
                // labels come from static MenuOptions tables.
                if (-1 == filterModel.pending.audioFormat) {
                    dialog.showStringChoices(filterModel.config.audioFormatLabels, new OptionDialogListener(tv,
                            actionId));
                } else {
                    dialog.showSingleChoice(filterModel.config.audioFormatLabels,
                            filterModel.pending.audioFormat,
                            new OptionDialogListener(tv, actionId));
                }

                dialog.show();
            }
            else if (R.id.menubar_filter_bitrate == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.filter_bitrate);

                if (-1 == filterModel.pending.bitrate) {
                    // The exact, minimum and maximum bitrate dialogs share one label list, so a
                    // given index names the same bitrate in all three.
                    dialog.showStringChoices(MenuOptions.getBitrateLabels(), new OptionDialogListener(tv,
                            actionId));
                } else {
                    dialog.showSingleChoice(MenuOptions.getBitrateLabels(),
                            filterModel.pending.bitrate,
                            new OptionDialogListener(tv, actionId));
                }


                dialog.show();
            }
            else if (R.id.menubar_filter_bitrate_min == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.filter_bitrate_min);

                if (-1 == filterModel.pending.minBitrate) {
                    dialog.showStringChoices(MenuOptions.getBitrateLabels(), new OptionDialogListener(tv,
                            actionId));
                } else {
                    dialog.showSingleChoice(MenuOptions.getBitrateLabels(),
                            filterModel.pending.minBitrate,
                            new OptionDialogListener(tv, actionId));
                }


                dialog.show();
            }
            else if (R.id.menubar_filter_bitrate_max == actionId) {
                final TextView tv = (TextView) v.getTag();

                final ListDialog dialog = new ListDialog(context);
                dialog.setTitle(R.string.filter_bitrate_max);

                if (-1 == filterModel.pending.maxBitrate) {
                    dialog.showStringChoices(MenuOptions.getBitrateLabels(), new OptionDialogListener(tv,
                            actionId));
                } else {
                    dialog.showSingleChoice(MenuOptions.getBitrateLabels(),
                            filterModel.pending.maxBitrate,
                            new OptionDialogListener(tv, actionId));
                }


                dialog.show();
            }
        }
    };

    /**
     * Carries the action id of the row that opened the dialog and a weak reference to that row's
     * option label, so the dialog does not keep a discarded row alive.
     */
    final class OptionDialogListener implements DialogInterface.OnClickListener {

        int actionId;
        WeakReference<TextView> targetView;

        public OptionDialogListener(TextView targetView, int actionId) {
            this.actionId = actionId;
            this.targetView = new WeakReference<TextView>(targetView);
        }

        /**
         * which is the index picked in the dialog list. Group and sort choices are written to both
         * pending and applied and announced at once. Filter choices go through the model's setters
         * and are committed when the drawer closes.
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final MenuOptions model = filterModel;
            String newValue = null;

            // Grouping.
            if (R.id.menubar_group_by == actionId) {
                // An unchanged choice skips the update, so picking the current grouping again does
                // not fire onChanged.
                if (model.pending.groupBy != which) {
                    model.pending.groupBy = which;
                    model.applied.groupBy = model.pending.groupBy;
                    model.config.listener.onChanged();
                }

                newValue = getResources()
                        .getString(model.getGroupByLabelId());
            }
            // Sorting.
            else if (R.id.menubar_sort_by == actionId) {
                if (model.pending.sortOrder != which) {
                    model.pending.sortOrder = which;
                    // A new sort order resets the direction to the one derived from that order's
                    // config value, replacing whatever the toggle held.
                    model.pending.sortDirection = MenuOptions.toSortDirection(model.config.sortOrderValues[which]);
                    model.applied.sortOrder = model.pending.sortOrder;
                    model.applied.sortDirection = model.pending.sortDirection;
                    model.config.listener.onChanged();
                    // Recreate the rows so the direction toggle shows the new default.
                    rebuildItems();
                }

                newValue = getResources()
                        .getString(model.getSortLabelId());
            }
            else if (R.id.menubar_filter_audio_quality == actionId) {
                model.setAudioQuality(which);
                // Only the quality label is upper-cased, using the default locale.
                newValue = getResources().getString(
                        model.getAudioQualityLabelId()).toUpperCase();
            }
            else if (R.id.menubar_add_filter == actionId) {
                // which indexes visibleIds as they were built when the dialog opened. Categories
                // 0, 3 and 4 are set only for premium users; for other users the host is notified
                // and the model stays unchanged. Each category starts at a fixed index of its
                // label list.
                switch (filterOptions.visibleIds[which]) {
                    case 0:
                        if (AppConfig.isPremium()) {
                            model.setAudioQuality(2);
                        } else if (drawerListener != null) {
                            drawerListener.onPremiumRequired();
                        }
                        break;
                    case 1:
                        model.setAudioFormat(0);
                        break;
                    case 2:
                        model.setBitrate(11);
                        break;
                    case 3:
                        if (AppConfig.isPremium()) {
                            model.setMinBitrate(7);
                        } else if (drawerListener != null) {
                            drawerListener.onPremiumRequired();
                        }
                        break;
                    case 4:
                        if (AppConfig.isPremium()) {
                            model.setMaxBitrate(11);
                        } else if (drawerListener != null) {
                            drawerListener.onPremiumRequired();
                        }
                        break;
                }

                // The rebuild adds the new filter's row and removes the category from later
                // add-filter choices. newValue stays null, so no label is updated here.
                rebuildItems();
            }
            else if (R.id.menubar_filter_audio_format == actionId) {
                model.setAudioFormat(which);
                newValue = model.getAudioFormatName();
            }
            else if (R.id.menubar_filter_bitrate == actionId) {
                model.setBitrate(which);
                // The label is read back from the model's pending value after the setter has run.
                newValue = MenuOptions.getBitrateLabel(model.pending.bitrate);
            }
            else if (R.id.menubar_filter_bitrate_min == actionId) {
                model.setMinBitrate(which);

                newValue = MenuOptions.getBitrateLabel(model.pending.minBitrate);
            }
            else if (R.id.menubar_filter_bitrate_max == actionId) {
                model.setMaxBitrate(which);

                newValue = MenuOptions.getBitrateLabel(model.pending.maxBitrate);
            }

            // Only branches that keep the current rows set newValue. The label may be gone if its
            // row was replaced, and then nothing is updated.
            if (newValue != null) {
                final TextView tv = targetView.get();
                if (tv != null) {
                    tv.setText(newValue);
                }
            }

            // The dialog is dismissed in every case, including when the choice changed nothing.
            dialog.dismiss();
        }
    }

    /** Set the OnDrawerListener */
    public void setOnDrawerListener(MenuBarDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Recreate menu bar drawer items.
     */
    public void rebuildItems() {
        // The local reads assume filterModel is non-null; every section below dereferences it.
        final MenuOptions filterModel = this.filterModel;
        final LayoutInflater inflater = this.inflater;
        final FilterOptions filterOptions = this.filterOptions;

        // Keep track of items that are visible.
        boolean resetVisible = false;
        boolean addVisible = false;

        // Removes the rows without requesting layout; each addView that follows requests it.
        this.removeAllViewsInLayout();

        // Build scan items.
        if (filterModel.config.showScan) {
            final View view = inflater.inflate(R.layout.mb_drawer_item_scan, this, false);
            final Button btnScan = (Button) view.findViewById(R.id.btnScan);
            btnScan.setId(R.id.menubar_scan);
            btnScan.setOnClickListener(optionsClickListener);
            // The cached typeface is applied only when the cache returns one; otherwise the
            // layout's font remains.
            final Typeface tp = FontCache.getTypeface(getContext(), 5);
            if (tp != null) {
                btnScan.setTypeface(tp);
            }

            addView(view);
        }

        // Build grouping item (when available)
        if (null != filterModel.config.groupByValues) {
            // Grouping is offered only when the config supplies group values, and its row has no
            // remove button.
            addView(createItemFromResource(R.string.menu_bar_drawer_group_by,
                    R.id.menubar_group_by,
                    filterModel.getGroupByLabelId(),
                    false,
                    inflater));
        }

        // Build sort item (when available)
        if (filterModel.isSortVisible()) {
            final int sortLabelId = filterModel.getSortLabelId();
            // Direction 1 shows the toggle checked.
            final boolean sortOrderDesc = filterModel.pending.sortDirection == 1;

            final View view = inflater.inflate(R.layout.mb_drawer_item_sort, this, false);
            ((TextView) view
                    .findViewById(R.id.tvTitle)).setText(R.string.menu_bar_drawer_sort_by);
            final TextView tvOption = (TextView) view.findViewById(R.id.tvOption);
            tvOption.setText(sortLabelId);

            final View btnOptions = view.findViewById(R.id.btnOptions);
            btnOptions.setId(R.id.menubar_sort_by);
            btnOptions.setTag(tvOption);
            btnOptions.setOnClickListener(optionsClickListener);

            final ToggleButton tbSortOrder = (ToggleButton) view
                    .findViewById(R.id.tbSortOrder);
            tbSortOrder.setId(R.id.menubar_sort_by);
            // The checked state is set before the listener is attached, so restoring it does not
            // fire sortOrderListener or notify the model.
            tbSortOrder.setChecked(sortOrderDesc);
            tbSortOrder.setOnCheckedChangeListener(sortOrderListener);

            addView(view);
            // A sort order other than the config default counts as something the reset button can
            // undo.
            if (filterModel.pending.sortOrder != filterModel.config.defaultSortOrder) {
                resetVisible = true;
            }
        }

        // Build the filter items (when available)
        if (null != filterOptions.optionIds) {
            final int audioFormat = filterModel.pending.audioFormat;
            final int audioQuality = filterModel.pending.audioQuality;
            final int bitRate = filterModel.pending.bitrate;
            final int bitRateMin = filterModel.pending.minBitrate;
            final int bitRateMax = filterModel.pending.maxBitrate;

            // Audio format
            if (audioFormat >= 0) {
                filterOptions.excludeId(1);
                addView(createItem(R.string.filter_audio_format,
                        R.id.menubar_filter_audio_format,
                        filterModel.getAudioFormatName(), true, inflater));
                resetVisible = true;
            } else {
                filterOptions.includeId(1);
            }

            // Audio quality
            if (audioQuality >= 0) {
                filterOptions.excludeId(0);
                addView(createItemFromResource(R.string.filter_audio_quality,
                        R.id.menubar_filter_audio_quality,
                        filterModel.getAudioQualityLabelId(), true, inflater));
                resetVisible = true;
            } else {
                filterOptions.includeId(0);
            }
            // Bit rate
            if (bitRate >= 0) {
                filterOptions.excludeId(2);
                addView(createItem(R.string.filter_bitrate,
                        R.id.menubar_filter_bitrate,
                        MenuOptions.getBitrateLabel(bitRate),
                        true,
                        inflater));
                resetVisible = true;
            } else {
                filterOptions.includeId(2);
            }

            // Min Bit rate
            if (bitRateMin >= 0) {
                filterOptions.excludeId(3);
                addView(createItem(R.string.filter_bitrate_min,
                        R.id.menubar_filter_bitrate_min,
                        MenuOptions.getBitrateLabel(bitRateMin), true, inflater));
                resetVisible = true;
            } else {
                filterOptions.includeId(3);
            }

            // Max Bit rate
            if (bitRateMax >= 0) {
                filterOptions.excludeId(4);
                addView(createItem(R.string.filter_bitrate_max,
                        R.id.menubar_filter_bitrate_max,
                        MenuOptions.getBitrateLabel(bitRateMax), true, inflater));
                resetVisible = true;
            } else {
                filterOptions.includeId(4);
            }

            // For example, with five option ids and two filters active, excludedIds has 2 entries,
            // so the add button is enabled; with all five active it is not.
            if (filterOptions.excludedIds.size() != filterOptions.optionIds.length) {
                addVisible = true;
            }
        }

        // Add filter + clear filters
        if (resetVisible || addVisible) {
            // The options row appears if either button is usable, and each button is enabled only
            // for its own condition. With no filters and the default sort, reset is disabled next
            // to an enabled add button.
            final Resources res = getResources();
            final View view = inflater
                    .inflate(R.layout.mb_drawer_item_options, this, false);
            final View btnResetFilters = view.findViewById(R.id.btnResetFilters);
            final View btnAddFilter = view.findViewById(R.id.btnAddFilter);

            // The ids are replaced with action ids, so optionsClickListener dispatches these
            // buttons the same way as the row buttons.
            btnResetFilters.setId(R.id.menubar_reset_filters);
            btnResetFilters.setOnClickListener(optionsClickListener);
            btnResetFilters.setEnabled(resetVisible);

            btnAddFilter.setId(R.id.menubar_add_filter);
            btnAddFilter.setOnClickListener(optionsClickListener);
            btnAddFilter.setEnabled(addVisible);

            final ExTextView tvResetFilters = (ExTextView) view
                    .findViewById(R.id.tvResetFilters);
            final ExTextView tvAddFilter = (ExTextView) view
                    .findViewById(R.id.tvAddFilter);

            // Reset filters
            tvResetFilters.resetShadowRadii(1, -1, 1);
            tvResetFilters.setShadowColor(res
                    .getColorStateList(R.color.btn_menu_bar_dropdown_action_text_shadow));

            // Add filters
            tvAddFilter.resetShadowRadii(1, -1, 1);
            tvAddFilter.setShadowColor(res
                    .getColorStateList(R.color.btn_menu_bar_dropdown_action_text_shadow));

            addView(view);
        }
    }

    /**
     * Turns the drawer handle's clickability and focusability on or off. setDrawerView must have
     * been called first, because drawerRef is read without a null check.
     */
    public void setDrawerEnabled(boolean value) {
        final CSlidingDrawer drawer = drawerRef.get();
        if(drawer != null) {
            final View handle = drawer.getHandle();
            handle.setClickable(value);
            handle.setFocusable(value);
        }
    }
}
