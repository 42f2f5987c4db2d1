/*
 * Binds rows of a song history cursor into expandable list items, one SongViewHolder per row, and
 * passes taps on a row or its action buttons to a SongActionListener. bindView reads columns by
 * fixed index in the order of COLUMNS, so the cursor must project those columns in that order. The
 * adapter holds the playing song (activeSongId) and the one expanded row (expandedId), and every
 * bind compares the row's id against both. The holder's expand button writes expandedId back and
 * asks for a full rebind. Album art for each row is requested through the shared ImageLoader, with
 * a listener that fades each URI in only once.
 */
package com.bravetro.xiialive.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bravetro.xiialive.directory.ArtImageDownloader;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util.TextFormat;
import com.bravetro.xiialive.widget.ImageArtView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class SongsAdapter extends CursorRecyclerAdapter {

    /**
     * The projection bindView relies on: indexes 0 to 6 are read by position, so reordering this
     * array changes what each view shows.
     */
    public static final String[] COLUMNS = {
            "_id",
            "title",
            "artist",
            "stationName",
            "dateCreated",
            "dateLastPlayed",
            "typeFavorite"
    };

    /**
     * Callbacks the holders invoke; listener must be set before onCreateViewHolder runs, because
     * each holder copies the reference when it is created.
     */
    public interface SongActionListener {
        void playSong(String songTitle, String songArtist);

        /**
         * The result is returned from the long-click handler, so returning true consumes the long
         * press.
         */
        boolean onSongLongClick(long songId, String songTitle, String songArtist);

        /**
         * favoriteSong and unfavoriteSong report whether the change took effect; the star button
         * flips its selected state only when they return true.
         */
        boolean favoriteSong(long songId);

        boolean unfavoriteSong(long songId);

        void shareSong(String songTitle, String songArtist);

        void buySong(String songTitle, String songArtist);
    }

    /**
     * Picked once in the constructor from the device's 12/24 hour setting; the 24-hour pattern
     * uses kk, which counts hours 1 to 24.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Reused so that formatting a created date allocates no new Date per bind; it is set and then
     * formatted in one step.
     */
    private Date tempDate;

    /**
     * Id of the song now playing; rows with this id show the active indicator, and since it is
     * read on each bind, the adapter must be refreshed after it changes.
     */
    long activeSongId;

    /**
     * 0 = show date created, otherwise show date last played
     */
    private int sortMode;
    private boolean showArt;
    SongActionListener listener;

    private int expandedPosition;
    /**
     * Id of the single expanded row, or -1 for none; matching by id rather than by position keeps
     * the expansion on the same song when rows shift.
     */
    private long expandedId;

    private ImageLoadingListener imageListener;

    // Fades an image in the first time its URI is displayed
    private static final class ImageFadeListener extends SimpleImageLoadingListener {
        /**
         * Static and wrapped as synchronized, so every listener instance shares it and a URI faded
         * once is not faded again anywhere in the process.
         */
        static final List<String> fadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing was loaded, so there is no fade and the URI is not
            // recorded, leaving it free to fade on a later load.
            if (null != loadedImage) {
                ImageView imageView = (ImageView) view;
                boolean faded = !fadedUris.contains(imageUri);
                if (faded) {
                    // 500 ms fade; the URI is then recorded, so later rebinds of the same art, for
                    // example after scrolling back, show it at once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    fadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * sortMode picks the date shown: 0 gives the creation time as an absolute date, and any other
     * value gives the last-played time relative to now.
     */
    public SongsAdapter(Context context, Cursor cursor, final int sortMode, boolean showArt) {
        super(null);

        this.sortMode = sortMode;
        this.showArt = showArt;

        if (DateFormat.is24HourFormat(context)) {
            dateFormat = new SimpleDateFormat("dd MMM yy kk:mm");
        } else {
            dateFormat = new SimpleDateFormat("dd MMM yy hh:mm aaa");
        }
        tempDate = new Date();

        // One listener per adapter; the memory of faded URIs lives in the static list, not in this
        // instance.
        imageListener = new ImageFadeListener();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
        SongViewHolder holder = (SongViewHolder) viewHolder;

        // Position and the song fields are cached on the holder because the click listeners read
        // them later, after the cursor has moved on.
        holder.position = cursor.getPosition();
        holder.songId = cursor.getLong(0);

        boolean activeSong = holder.songId == activeSongId;
        holder.activeIndicator.setVisibility(activeSong ? View.VISIBLE : View.GONE);

        boolean expanded = holder.songId == expandedId;
        holder.expandOptions.setVisibility(expanded ? View.VISIBLE : View.GONE);

        holder.songTitle = cursor.getString(1);
        holder.songArtist = cursor.getString(2);
        String stationName = cursor.getString(3);
        String date;
        // Other modes give an abbreviated span from column 5 to now, so a song played three
        // minutes ago shows a short "3 minutes ago" form instead of a full date.
        if (0 == sortMode) {
            tempDate.setTime(cursor.getLong(4));
            date = dateFormat.format(tempDate);
        } else {
            date = DateUtils.getRelativeTimeSpanString(cursor.getLong(5), System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        holder.titleView.setText(holder.songTitle);
        holder.subtitleView.setText(holder.songArtist);
        // The station part is blank when the name is null or empty, so only the date is joined;
        // otherwise the line also reads On “name”.
        holder.infoView.setText(TextFormat.joinNonEmpty(new String[]{
                date,
                CsvUtil.isNullOrEmpty(stationName) ? "" : "On “" + stationName + "”"
        }));

        // Column 6 equal to 1 marks a favorite; any other value leaves the star unselected.
        holder.favSongButton.setSelected(1 == cursor.getInt(6));

        // buildMediaUri declares UnsupportedEncodingException; if title or artist cannot be
        // encoded, no image request is made and only a warning is logged.
        try {
            String uri = ArtImageDownloader.buildMediaUri(holder.songTitle, holder.songArtist, "low");
            ImageLoader.getInstance().displayImage(uri, holder.artView, imageListener);
        } catch (UnsupportedEncodingException ex) {
            Log.w("SongsAdapter", "", ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_common, parent, false);
        SongViewHolder holder = new SongViewHolder(this, v, listener);

        // Songs have no alarm or station favorite, so those shared layout buttons stay disabled,
        // and the holder attaches no click listener to them.
        holder.alarmButton.setEnabled(false);
        holder.favStationButton.setEnabled(false);
        // Art visibility is fixed when the holder is created, so a later change to showArt would
        // not reach holders that already exist.
        holder.artView.setVisibility(showArt ? View.VISIBLE : View.GONE);

        return holder;
    }

    /**
     * Holds the views of one list_item_common row plus the song it shows; bindView rewrites the
     * song fields on every rebind.
     */
    public final class SongViewHolder extends RecyclerView.ViewHolder {

        public long songId;
        public int position;
        public String songTitle;
        public String songArtist;

        public View activeIndicator;
        public ImageArtView artView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView infoView;
        View expandOptions;
        private ImageButton expandButton;
        private ImageButton alarmButton;
        private ImageButton buyButton;
        private ImageButton shareButton;
        private ImageButton favSongButton;
        private ImageButton favStationButton;

        private SongActionListener listener;
        private SongsAdapter adapter;

        /**
         * Tapping the row plays the song, using the title and artist cached at the last bind.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.playSong(songTitle, songArtist);
            }
        };

        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onSongLongClick(songId, songTitle, songArtist);
            }
        };

        /**
         * Marks this row as expanded and requests a rebind, then decides by the panel's current
         * visibility: GONE (value 8) keeps this row expanded, and anything else clears expandedId
         * to -1; bindView then shows the panel only on the row whose id matches.
         */
        private View.OnClickListener expandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.expandedPosition = position;
                adapter.expandedId = songId;
                adapter.notifyDataSetChanged();

                if (8 == expandOptions.getVisibility()) {
                    adapter.expandedPosition = position;
                    adapter.expandedId = songId;
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.expandedPosition = -1;
                    adapter.expandedId = -1;
                    adapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * One listener serves the buy, share and favorite buttons, dispatching on the view id.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (R.id.btnActionBuy == id) {
                    listener.buySong(songTitle, songArtist);
                } else if (R.id.btnActionShare == id) {
                    listener.shareSong(songTitle, songArtist);
                } else if (R.id.btnActionFavSong == id) {
                    // The selected state mirrors the current favorite state and is flipped only
                    // after the listener reports success, so a failed change leaves the star as it
                    // was.
                    if (v.isSelected()) {
                        if (listener.unfavoriteSong(songId)) {
                            v.setSelected(false);
                        }
                    } else {
                        if (listener.favoriteSong(songId)) {
                            v.setSelected(true);
                        }
                    }
                }
            }
        };

        /**
         * Looks up views once and wires the listeners; expandOptions starts GONE until a bind
         * marks this row expanded.
         */
        public SongViewHolder(SongsAdapter adapter, View itemView, SongActionListener listener) {
            super(itemView);
            this.adapter = adapter;
            this.listener = listener;

            itemView.setOnClickListener(itemClickListener);
            itemView.setOnLongClickListener(itemLongClickListener);

            activeIndicator = itemView.findViewById(R.id.active);
            artView = (ImageArtView) itemView.findViewById(R.id.image);
            artView.setDefaultImageResource(R.drawable.ic_empty_image_art);
            titleView = (TextView) itemView.findViewById(R.id.text1);
            subtitleView = (TextView) itemView.findViewById(R.id.text2);
            infoView = (TextView) itemView.findViewById(R.id.text3);

            titleView.setSingleLine();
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

            buyButton.setOnClickListener(actionClickListener);
            shareButton.setOnClickListener(actionClickListener);
            favSongButton.setOnClickListener(actionClickListener);
        }
    }
}
