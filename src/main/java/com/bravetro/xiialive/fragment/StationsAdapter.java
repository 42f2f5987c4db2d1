/*
 * Binds a station cursor into a list that mixes two kinds of row: station rows with expandable
 * action buttons, and category rows that open a genre. When hasCategoryHeader is set, an extra
 * "All" category row sits at adapter position 0, and every later position is shifted down by one
 * before it reaches the cursor. getItemViewType chooses the kind from a type column,
 * onCreateViewHolder inflates the matching layout, and bindView fills either holder from the
 * current row. Holders pass taps to a StationActionListener, while the adapter keeps the playing
 * station and the one expanded station so each bind can mark them.
 */
package com.bravetro.xiialive.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.widget.ImageArtView;

import java.util.UnknownFormatConversionException;

public final class StationsAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Used by both holder kinds; listener must be assigned before holders are created, because
     * each holder copies it in its constructor.
     */
    public interface StationActionListener {
        void playStation(long stationId, String stationTitle);

        boolean onStationLongClick(long stationId, String stationTitle);

        /**
         * on receives the alarm button's selected state as it was at the moment of the tap.
         */
        void setAlarm(long stationId, boolean on);

        /**
         * favoriteStation and unfavoriteStation report success; the star button flips only when
         * they return true.
         */
        boolean favoriteStation(long stationId);

        boolean unfavoriteStation(long stationId);

        void shareStation(String stationTitle);
        
        void openGenre(String genre);

        void openAllStations();

        boolean onGenreLongClick(String genre);
    }

    /**
     * Scratch array reused by every bind for the info line: bitrate, then format, then play count
     * or last-played time, with the fourth slot left null by both shown modes.
     */
    private final String[] details;

    /**
     * Id of the playing station; rows with this id show the active indicator.
     */
    long activeStationId;

    /**
     * 0 = play count and genre, 1 = URL and date last played
     */
    private int sortMode;
    /**
     * Read only when a station holder is created, so changing it affects only holders made
     * afterwards.
     */
    private boolean hideExpandButton;
    StationActionListener listener;

    private int expandedPosition;
    /**
     * The single expanded station id, or -1 for none; it is compared by id, so the expansion
     * follows the station if rows move.
     */
    private long expandedId;

    /**
     * Adds the All row at position 0; getItemCount, getItemViewType and onBindViewHolder each
     * shift by one when it is set.
     */
    boolean hasCategoryHeader;

    public StationsAdapter(Cursor c, int sortMode) {
        super(c);
        this.sortMode = sortMode;
        details = new String[4];
    }

    @Override
    public int getItemCount() {
        // With 12 cursor rows the adapter reports 13; with an empty cursor it reports 0, so no
        // lone All row appears over an empty list.
        if (hasCategoryHeader) {
            int count = super.getItemCount();
            if (count > 0) {
                // +1 for "All" category
                return count + 1;
            } else {
                return count;
            }
        }
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        int type = R.id.list_item_view_type_parent;

        // Checked before any cursor access, because position 0 has no cursor row when the header
        // is present.
        if (hasCategoryHeader && 0 == position) {
            // force the "All" category item to always be a parent item
            return type;
        }

        // cursor parent items only occur in mode 0
        if (0 == sortMode) {
            // Maps adapter position to cursor row: with the header, position 4 reads row 3.
            if (hasCategoryHeader) {
                // sync with adapter data position
                position--;
            }

            Cursor cursor = this.cursor;
            // With no type column every row is a station; with one, a value of 0 marks a genre
            // category row and any other value a station.
            int indexType = cursor.getColumnIndex("type");
            if (indexType >= 0) {
                cursor.moveToPosition(position);

                if (0 != cursor.getInt(indexType)) {
                    // non-zero type is a regular station item
                    type = R.id.list_item_view_type_station;
                }
            } else {
                type = R.id.list_item_view_type_station;
            }
        } else {
            type = R.id.list_item_view_type_station;
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Station rows reuse the song layout, with the art hidden and the song-only buttons
        // disabled.
        if (R.id.list_item_view_type_station == viewType) {
            View v = inflater.inflate(R.layout.list_item_common, parent, false);
            StationViewHolder holder = new StationViewHolder(this, v, listener);

            holder.artView.setVisibility(View.GONE);
            holder.buyButton.setEnabled(false);
            holder.favSongButton.setEnabled(false);

            holder.expandButton.setVisibility(hideExpandButton ? View.GONE : View.VISIBLE);

            viewHolder = holder;
        } else if (R.id.list_item_view_type_parent == viewType) {
            View v = inflater.inflate(R.layout.list_item_parent, parent, false);
            CategoryViewHolder holder = new CategoryViewHolder(v, listener);
            viewHolder = holder;
        } else {
            // Only the two types returned by getItemViewType are accepted; any other value fails
            // immediately.
            throw new IllegalStateException("Invalid view type!");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (hasCategoryHeader) {
            // Position 0 is the All row, and it always gets a CategoryViewHolder because
            // getItemViewType forces the parent type there.
            if (0 == position) {
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                categoryViewHolder.showingAll = true;

                categoryViewHolder.titleView.setText(R.string.list_category_all);
                // The count excludes the All row itself, so 13 items show 12.
                categoryViewHolder.countView.setText(getItemCount() - 1 + "");
            } else {
                super.onBindViewHolder(holder, position - 1);
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
        if (viewHolder instanceof StationViewHolder) {
            final StationViewHolder holder = (StationViewHolder) viewHolder;
            String[] details = this.details;
            // Cached for the click listeners, which run after the cursor has moved on.
            holder.position = cursor.getPosition();
            holder.stationId = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.stationName = cursor.getString(cursor.getColumnIndex("title"));
            // Clears slots left over from the previous bind, since details is shared across rows.
            details[2] = null;
            details[3] = null;

            int bitrate = cursor.getInt(cursor.getColumnIndex("sourceContentBr"));
            String mime = cursor.getString(cursor.getColumnIndex("sourceContentMime"));
            // Falls back to sourceMime when the content MIME is null or empty;
            // MediaTypes.formatName then gives the format name shown.
            if (TextUtils.isEmpty(mime)) {
                mime = cursor.getString(cursor.getColumnIndex("sourceMime"));
            }
            // A bitrate of 128 gives "128kbps"; zero or a negative value leaves the slot null.
            details[0] = bitrate > 0 ? bitrate + "kbps" : null;
            details[1] = MediaTypes.formatName(mime);

            if (0 == sortMode) {
                int playCount = cursor.getInt(cursor.getColumnIndex("playCount"));

                // Chooses the plural form by play count and also passes the count as the format
                // argument.
                details[2] = holder.context.getResources().getQuantityString(
                        R.plurals.total_plays, playCount, playCount);
                details[3] = null;
                holder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("genre")));
            } else if (1 == sortMode) {
                holder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("lpUrl")));

                // If formatting the last-played time fails, the error is logged and slot 2 stays
                // null, so the info line leaves it out.
                try {
                    long date = cursor.getLong(cursor.getColumnIndex("dateLastPlayed"));
                    details[2] = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                            DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                } catch (UnknownFormatConversionException ex) {
                    Log.e("StationsAdapter", "exBindView()", ex);
                } catch (NullPointerException ex) {
                    Log.e("StationsAdapter", "exBindView()", ex);
                }
            }

            boolean activeStation = activeStationId == holder.stationId;
            holder.activeIndicator.setVisibility(activeStation ? View.VISIBLE : View.GONE);

            boolean expanded = holder.stationId == expandedId;
            holder.expandOptions.setVisibility(expanded ? View.VISIBLE : View.GONE);


            holder.nameView.setText(holder.stationName);
            holder.infoView.setText(TextFormat.joinNonEmpty(details));

            // typeFavorite and typeAlarm equal to 1 select their buttons; any other value leaves
            // them unselected.
            holder.favStationButton.setSelected(
                    1 == cursor.getInt(cursor.getColumnIndex("typeFavorite")));
            holder.alarmButton.setSelected(
                    1 == cursor.getInt(cursor.getColumnIndex("typeAlarm")));
        } else if (viewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            // Cursor-backed category rows reset showingAll, because a holder that last showed the
            // All row can be recycled here.
            holder.showingAll = false;
            holder.titleView.setText(cursor.getString(cursor.getColumnIndex("genre")));
            holder.countView.setText(cursor.getString(cursor.getColumnIndex("genreCount")));
        }
    }

    /**
     * Holder for one station row; bindView rewrites its fields on every bind, and the listeners
     * read them.
     */
    public final class StationViewHolder extends RecyclerView.ViewHolder {


        public long stationId;
        public int position;
        public String stationName;

        public View activeIndicator;
        public ImageArtView artView;
        public TextView nameView;
        public TextView subtitleView;
        public TextView infoView;
        public Context context;
        View expandOptions;

        private StationActionListener listener;
        private StationsAdapter adapter;
        ImageButton expandButton;
        private ImageButton alarmButton;
        private ImageButton buyButton;
        private ImageButton shareButton;
        private ImageButton favSongButton;
        private ImageButton favStationButton;

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.playStation(stationId, stationName);
            }
        };

        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onStationLongClick(stationId, stationName);
            }
        };

        /**
         * Toggles from the panel's current visibility: GONE (value 8) expands this station, and
         * otherwise expandedId is cleared to -1; the full rebind then shows the panel only on the
         * matching id and collapses any other row.
         */
        private View.OnClickListener expandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (8 == expandOptions.getVisibility()) {
                    adapter.expandedPosition = position;
                    adapter.expandedId = stationId;
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.expandedPosition = -1;
                    adapter.expandedId = -1;
                    adapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Dispatches the shared action buttons by view id; the song-favorite button gets no
         * listener on station rows.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (R.id.btnActionShare == id) {
                    listener.shareStation(stationName);
                } else if (R.id.btnActionFavStation == id) {
                    // Flipped only when the listener reports success, so a failed change leaves
                    // the button as it was.
                    if (v.isSelected()) {
                        if (listener.unfavoriteStation(stationId)) {
                            v.setSelected(false);
                        }
                    } else {
                        if (listener.favoriteStation(stationId)) {
                            v.setSelected(true);
                        }
                    }
                } else if (R.id.btnActionAlarm == id) {
                    // Passes the current selected state without changing it; the button shows
                    // typeAlarm again at the next bind.
                    listener.setAlarm(stationId, v.isSelected());
                }
            }
        };

        /**
         * Keeps the context for resource lookups in bindView, such as the play-count plural.
         */
        public StationViewHolder(StationsAdapter adapter, View itemView, StationActionListener listener) {
            super(itemView);
            this.context = itemView.getContext();
            this.adapter = adapter;
            this.listener = listener;

            itemView.setOnClickListener(itemClickListener);
            itemView.setOnLongClickListener(itemLongClickListener);

            activeIndicator = itemView.findViewById(R.id.active);
            artView = (ImageArtView) itemView.findViewById(R.id.image);
            artView.setDefaultImageResource(R.drawable.ic_empty_image_art);
            nameView = (TextView) itemView.findViewById(R.id.text1);
            subtitleView = (TextView) itemView.findViewById(R.id.text2);
            infoView = (TextView) itemView.findViewById(R.id.text3);

            nameView.setSingleLine();
            subtitleView.setSingleLine();
            infoView.setSingleLine();

            expandButton = (ImageButton) itemView.findViewById(R.id.expand);
            expandButton.setOnClickListener(expandClickListener);
            expandOptions = itemView.findViewById(R.id.expandOptions);

            expandOptions.setVisibility(View.GONE);

            alarmButton = (ImageButton) itemView.findViewById(R.id.btnActionAlarm);
            buyButton = (ImageButton) itemView.findViewById(R.id.btnActionBuy);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnActionShare);
            favSongButton = (ImageButton) itemView.findViewById(R.id.btnActionFavSong);
            favStationButton = (ImageButton) itemView.findViewById(R.id.btnActionFavStation);

            alarmButton.setOnClickListener(actionClickListener);
            buyButton.setOnClickListener(actionClickListener);
            shareButton.setOnClickListener(actionClickListener);
            favStationButton.setOnClickListener(actionClickListener);
        }
    }

    /**
     * Either a genre row or the All row; showingAll, set on each bind, decides which callback a
     * tap makes.
     */
    public final class CategoryViewHolder extends RecyclerView.ViewHolder {

        private StationActionListener listener;

        public TextView titleView;
        public TextView countView;

        public boolean showingAll;

        public CategoryViewHolder(View itemView, final StationActionListener listener) {
            super(itemView);

            this.listener = listener;

            titleView = (TextView) itemView.findViewById(R.id.text);
            countView = (TextView) itemView.findViewById(R.id.textExtra);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showingAll) {
                        listener.openAllStations();
                    } else {
                        // The genre comes from the displayed title text, so the title must hold
                        // the exact genre value from the cursor.
                        listener.openGenre(titleView.getText().toString());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on All is not consumed; genre rows hand it to onGenreLongClick.
                    return showingAll ? false : listener.onGenreLongClick(titleView.getText().toString());
                }
            });
        }
    }
}
