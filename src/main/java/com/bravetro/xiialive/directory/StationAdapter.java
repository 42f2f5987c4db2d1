/*
 * Backs a RecyclerView directory list from a cursor whose rows are category parents, stations or
 * songs. An optional search-message row sits in front and shifts every cursor position by one.
 * Binding fills row text and artwork. For stations it also schedules time-based refreshes of the
 * now-playing title through a shared UpdateHandler, keyed by a message code for each holder.
 * Expanding a row asks a background HandlerThread for the favorite status of its song and station;
 * the favorite buttons then post add or remove tasks to that same worker, which writes through the
 * user-data content provider and replies to a handler on the constructing thread that updates
 * buttons and shows toasts.
 */
package com.bravetro.xiialive.directory;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.textloader.CacheEntry;
import com.bravetro.xiialive.textloader.TextTarget;
import com.bravetro.xiialive.textloader.UpdateHandler;
import com.bravetro.xiialive.player.TrackInfo;
import com.bravetro.xiialive.mime.MediaTypes;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.service.PlaylistCacheService;
import com.bravetro.xiialive.widget.ImageArtView;
import com.bravetro.xiialive.widget.adapter.CursorRecyclerAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Must be constructed on a thread with a Looper, normally the main thread, because the worker's
 * reply handler is created there and touches views and toasts. Call quitWorker when done, since
 * the background thread is non-daemon and otherwise keeps running.
 */
public class StationAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = StationAdapter.class.getSimpleName();

    /**
     * Message codes shared by the worker and its reply handler; each task is sent to the worker
     * and answered back under the same code.
     */
    private static final int MSG_ACTION_FAV_SONG = 3;
    private static final int MSG_ACTION_FAV_STATION = 4;
    private static final int MSG_STATUS_FAV = 2;

    private Context context;
    private ActionListener actionListener;

    /**
     * One listener instance serves every image request made by this adapter.
     */
    private ImageLoadingListener imageListener;

    /**
     * Next what-code given to a station holder's refresh target. It starts at 100 and grows by one
     * per holder, so removeMessages on one holder's code cancels only that holder's refresh.
     */
    private int nextTokenId;
    /**
     * Mirrors whether the pending handler delivers refreshes now or holds them; only
     * setDeliveryEnabled changes it.
     */
    private boolean deliveryEnabled;
    /**
     * Shared by every station holder: it keeps the cached now-playing entries by station id and
     * receives the delayed refresh messages scheduled in bindViewHolder.
     */
    private UpdateHandler pendingHandler;
    private boolean showImageArt;
    /**
     * Station id whose row shows the active indicator; compared with cursor column 14 in
     * bindViewHolder.
     */
    private String selectedSongKey;
    private String searchMessage;
    /**
     * Derived from searchMessage. When true, adapter position 0 is the message row and every
     * cursor row sits one position later.
     */
    private boolean hasSearchMessage;
    WorkerHandler workerHandler;

    /**
     * Now-playing title and artist. Song rows matching both, ignoring case, show the active
     * indicator. They start as empty strings so the comparison in bindViewHolder has a receiver.
     */
    public String currentTitle;
    public String currentArtist;

    /**
     * Cursor id of the expanded row and its adapter position. The expand button sets both and
     * resets them to -1 on collapse.
     */
    long selectedItemId;
    int selectedPosition;

    /**
     * Query id recorded by swapCursor and copied into each station holder created afterwards.
     */
    private int queryId;

    public StationAdapter(Context context, ActionListener listener) {
        this.context = context;
        this.actionListener = listener;
        nextTokenId = 100;
        currentArtist = "";
        currentTitle = "";

        // Stable ids let RecyclerView track rows across cursor swaps. Expansion is tracked
        // separately, by matching cursor column 0 against selectedItemId.
        setHasStableIds(true);

        imageListener = new FadeInImageListener();

        // background thread for long running tasks
        HandlerThread thread = new HandlerThread("UberStationsAdapterOld",
                Process.THREAD_PRIORITY_BACKGROUND);
        // Non-daemon, so the thread stays alive until quitWorker stops its looper.
        thread.setDaemon(false);
        thread.start();

        // The worker handler creates its reply handler during this call, on the constructing
        // thread's looper.
        workerHandler = new WorkerHandler(thread.getLooper(), this);
        pendingHandler = new UpdateHandler();
    }

    /**
     * Quits the worker thread.
     */
    public final void quitWorker() {
        // Stops the background looper; tasks still queued there are not run and send no reply.
        workerHandler.getLooper().quit();
    }

    /**
     * Turning delivery off sets the handler's queuing flag. Turning it back on clears the flag and
     * moves everything held in pending back into the live queue. Calls that do not change the
     * state do nothing.
     */
    public final void setDeliveryEnabled(final boolean enabled) {
        if (deliveryEnabled != enabled) {
            deliveryEnabled = enabled;

            if (deliveryEnabled) {
                if (pendingHandler.queuing) {
                    pendingHandler.queuing = false;
                    while (!pendingHandler.pending.empty()) {
                        final Message postponed = pendingHandler.pending.pop();
                        // Each popped message goes to the very front, ahead of those already
                        // re-sent, so the one popped last is handled first.
                        pendingHandler.sendMessageAtFrontOfQueue(postponed);
                    }
                }
            } else {
                pendingHandler.queuing = true;
            }
        }
    }

    public final void setShowImageArt(final boolean showImageArt) {
        if (this.showImageArt != showImageArt) {
            this.showImageArt = showImageArt;
        }
        // Notifies even when the value is unchanged, so every row is rebound either way.
        notifyDataSetChanged();
    }

    public final void setSelectedSongKey(final String key) {
        // TextUtils.equals treats two nulls as equal, so clearing an already empty key causes no
        // rebind.
        if (!TextUtils.equals(selectedSongKey, key)) {
            selectedSongKey = key;
            notifyDataSetChanged();
        }
    }

    public final void setSearchMessage(final String message) {
        searchMessage = message;
        // Null or empty text hides the message row; any other text adds it in front of the cursor
        // rows.
        hasSearchMessage = !TextUtils.isEmpty(searchMessage);
        notifyDataSetChanged();
    }

    public final Cursor swapCursor(final int query, final Cursor cursor) {
        // Only holders created after this call take the new id; existing holders keep the one they
        // were built with.
        queryId = query;
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        final int count = super.getItemCount();
        // Example: a cursor of 10 rows plus a message gives 11 items.
        return count + (hasSearchMessage ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 0 parent, 1 station, 2 song, 3 search message. The cursor's column 3
        // supplies the first three.
        int type = 3;

        if (hasSearchMessage) {
            if (position == 0) {
                return type;
            } else {
                // Converts to a cursor position: with a message shown, adapter position 5 reads
                // cursor row 4.
                position--;
            }
        }

        final Cursor cursor = this.cursor;

        // A position the cursor cannot reach means the count and cursor disagree, so this throws
        // rather than reading a wrong row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // Any item type outside 0 to 2 throws, so the cursor must only carry these values in
        // column 3.
        switch (cursor.getInt(3)) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            default:
                throw new IllegalStateException("Invalid item type!");
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Station and song rows share one layout and holder class. Only stations get a refresh
        // target, with a unique message code, the current query id and the title view as the text
        // to refresh.
        if (1 == viewType) { // station
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_common, parent, false);
            StationViewHolder v = new StationViewHolder(view, this, actionListener);

            // default enabled state is false
            v.buyButton.setEnabled(false);
            v.alarmButton.setEnabled(false);
            // The two favorite buttons are enabled again only by the worker's status reply after
            // the row is expanded.
            v.favSongButton.setEnabled(false);
            v.favStationButton.setEnabled(false);

            v.itemState.messageId = nextTokenId++;
            v.itemState.type = queryId;
            v.itemState.view = v.titleView;

            holder = v;
        } else if (2 == viewType) { // song
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_common, parent, false);
            StationViewHolder v = new StationViewHolder(view, this, actionListener);
            v.buyButton.setEnabled(false);
            v.alarmButton.setEnabled(false);
            v.favSongButton.setEnabled(false);
            v.favStationButton.setEnabled(false);

            holder = v;
        } else if (viewType == 0) { // category parent
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_parent, parent, false);
            // Parent rows get their own layout; their click handler reads the cursor directly.
            holder = new ParentViewHolder(view, this, actionListener);
        } else if (3 == viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search_message, parent, false);
            holder = new SearchMessageViewHolder(view);
        } else {
            throw new IllegalStateException("Invalid view type!");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The message row binds from searchMessage alone. Every other row is shifted back by one
        // before the cursor is used.
        if (holder instanceof SearchMessageViewHolder) {
            ((SearchMessageViewHolder) holder).messageView.setText(searchMessage);
        } else {
            if (hasSearchMessage) {
                position--;
            }
            // Hands the cursor-relative position to the base adapter.
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders of view types 1 and 2 share this branch. Which fields are read depends on the
        // row's item type in column 3; a parent type here throws.
        if (holder instanceof StationViewHolder) {
            StationViewHolder vh = (StationViewHolder) holder;

            boolean active = false;
            // Column 0 is the row id. Comparing it with selectedItemId lets a recycled holder take
            // the expansion state of the row it now shows.
            final long id = cursor.getLong(0);

            // Columns 4, 5 and 6 fill the three text lines for both stations and songs.
            vh.titleView.setText(cursor.getString(4));
            vh.artistView.setText(cursor.getString(5));
            vh.stationNameView.setText(cursor.getString(6));
            vh.setExpanded(id == selectedItemId);
            // Art visibility follows showImageArt, but the image is still requested for every row.
            vh.artView.setVisibility(showImageArt ? View.VISIBLE : View.GONE);

            switch (cursor.getInt(3)) {
                case 2: {
                    // Song rows read the song title from column 7 and the artist from column 8.
                    final String artistTitle = cursor.getString(7);
                    final String artist = cursor.getString(8);

                    active = currentArtist.equalsIgnoreCase(artist) && currentTitle
                            .equalsIgnoreCase(artistTitle);
                    vh.setActive(active);

                    try {
                        // Builds a low-quality art URI from title and artist. If encoding fails,
                        // the error is logged and no image is requested for this bind.
                        final String uri = ArtImageDownloader.buildMediaUri(artistTitle, artist,
                                "low");

                        ImageLoader.getInstance().displayImage(uri, vh.artView, imageListener);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("UberStationsAdapterOld", "", e);
                    }
                    break;
                }
                case 1: {
                    // Column 14 identifies the station. It keys the active check, the logo request
                    // and the cached now-playing entry.
                    final String stationId = cursor.getString(14);

                    active = (selectedSongKey != null && selectedSongKey.equals(stationId));
                    vh.setActive(active);

                    final String stationUri = "station://s?stationId=" + stationId;
                    ImageLoader.getInstance().displayImage(stationUri, vh.artView, imageListener);

                    // metadata
                    final String title = cursor.getString(7);
                    final String artist = cursor.getString(8);

                    // A fresh entry built from the cursor: song columns 7 and 8, fallback text
                    // from column 4 and expiry from column 9. It is used only when the shared
                    // handler has no cached entry for this station yet.
                    final CacheEntry entry = new CacheEntry();
                    entry.info = new TrackInfo(title, artist);
                    entry.fallbackText = cursor.getString(4);
                    entry.expiry = cursor.getLong(9);

                    // The row's base title is kept as placeholder, shown when the cached entry has
                    // a negative expiry.
                    vh.itemState.placeholder = entry.fallbackText;

                    // A recycled holder may still have a refresh pending for the station it showed
                    // before. Cancelling by its message code stops that refresh from writing into
                    // this row.
                    pendingHandler.removeMessages(vh.itemState.messageId);
                    vh.itemState.key = stationId;
                    vh.itemState.handler = pendingHandler;

                    // A cursor expiry of zero or less skips all refresh logic, leaving the title
                    // set from column 4 above.
                    if (0L < entry.expiry) {
                        final CacheEntry cachedEntry;
                        final boolean hasEntry = pendingHandler.entries.containsKey(stationId);

                        if (hasEntry) {
                            cachedEntry = pendingHandler.entries.get(stationId);
                        } else {
                            cachedEntry = entry;
                        }

                        // An expiry of zero or more shows the entry's display name. A negative
                        // expiry, possible only on a cached entry here, falls back to the
                        // placeholder.
                        if (0L <= cachedEntry.expiry) {
                            vh.itemState.view.setText(cachedEntry.getDisplayName());

                            // Example: an expiry 30000 ms after now gives a 30 s delay. An expiry
                            // already in the past clamps to 0 and triggers an immediate refresh.
                            final long delay = Math.max(0L,
                                    cachedEntry.expiry - System.currentTimeMillis());
                            if (0L == delay) {
                                // time has expired so refresh the view
                                UpdateHandler.refreshView(vh.itemState, stationId);
                            } else if (0L < delay) {
                                // set an update deadline
                                vh.itemState.lastKey = stationId;
                                // The message carries the holder's target so the handler can
                                // refresh it when due; removeMessages on the next bind cancels it.
                                pendingHandler.sendMessageDelayed(pendingHandler
                                        .obtainMessage(vh.itemState.messageId, vh.itemState), delay);
                            }
                        } else {
                            vh.itemState.view.setText(vh.itemState.placeholder);
                        }
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("Invalid item type!");
            }
        } else if (holder instanceof ParentViewHolder) {
            ((ParentViewHolder) holder).titleView.setText(cursor.getString(4));
        }
    }

    /**
     * Returns null for the message row, an unreachable position or any row that is not a station.
     */
    public final StationItem getStationItem(int position) {
        StationItem item = null;

        final Cursor cursor = this.cursor;

        if (hasSearchMessage) {
            if (position == 0) {
                return item;
            } else {
                position--;
            }
        }

        if (cursor.moveToPosition(position)) {
            if (1 != cursor.getInt(3)) {
                return item;
            }

            item = new StationItem();
            // Station fields come from columns 10 to 15, and the current song from columns 7 and
            // 8.
            item.title = cursor.getString(10);
            item.genre = cursor.getString(11);
            item.bitrate = cursor.getInt(12);
            item.logoUrl = cursor.getString(13);
            item.sourceData = cursor.getString(14);
            item.sourceMime = cursor.getString(15);

            item.songTitle = cursor.getString(7);
            item.songArtist = cursor.getString(8);
        }

        return item;
    }

    /**
     * Maps a station item to a Station, returning null for null. Playlist MIME types keep the
     * source as playlistUrl and playlistMime. Any other source is stored in tags, which the worker
     * later reads back as the first tag when looking up the favorite.
     */
    static Station toStation(StationItem item) {
        Station station = null;

        if (item == null) {
            return station;
        }

        station = new Station();
        station.title = item.title;
        station.genre = item.genre;

        if (MediaTypes.isPlaylistMime(item.sourceMime)) {
            station.playlistUrl = item.sourceData;
            station.playlistMime = item.sourceMime;
            station.logoUrl = item.logoUrl;
        } else {
            station.tags.add(item.sourceData);
            station.logoUrl = item.logoUrl;
        }

        station.bitrate = item.bitrate;

        return station;
    }

    /**
     * Collects title, artist and station name for favoriting or status checks. Empty values are
     * skipped, so their keys are absent. Returns null only for the message row; an unreachable
     * position or a parent row yields an empty Bundle.
     */
    Bundle getMetadataBundle(int position) {
        Bundle metadata = null;

        metadata = new Bundle();

        final Cursor cursor = this.cursor;

        if (hasSearchMessage) {
            if (position == 0) {
                return null;
            } else {
                position--;
            }
        }

        if (cursor.moveToPosition(position)) {
            int itemType = cursor.getInt(3);

            if (2 == itemType) {
                final String artistTitle = cursor.getString(7);
                final String artist = cursor.getString(8);

                if (!TextUtils.isEmpty(artistTitle)) {
                    metadata.putString("title", artistTitle);
                }
                if (!TextUtils.isEmpty(artist)) {
                    metadata.putString("artist", artist);
                }
            } else if (1 == itemType) {
                final CacheEntry song;
                final String stationId = cursor.getString(14);
                // For stations, the shared handler's cached entry is preferred because it holds
                // the latest refreshed song. Its fallback text is the column 4 text set when the
                // row was bound.
                song = pendingHandler.entries.get(stationId);

                if (song != null && song.info != null) {
                    metadata = new Bundle();

                    if (!TextUtils.isEmpty(song.info.title)) {
                        metadata.putString("title", song.info.title);
                    }
                    if (!TextUtils.isEmpty(song.info.artist)) {
                        metadata.putString("artist", song.info.artist);
                    }
                    if (!TextUtils.isEmpty(song.fallbackText)) {
                        metadata.putString("stationName", song.fallbackText);
                    }
                } else {
                    // With no cached song info, the cursor's own song columns are used, and the
                    // station name comes from column 10.
                    final String titleString = cursor.getString(7);
                    final String artistString = cursor.getString(8);
                    final String stationNameString = cursor.getString(10);

                    if (!TextUtils.isEmpty(titleString)) {
                        metadata.putString("title", titleString);
                    }
                    if (!TextUtils.isEmpty(artistString)) {
                        metadata.putString("artist", artistString);
                    }
                    if (!TextUtils.isEmpty(stationNameString)) {
                        metadata.putString("stationName", stationNameString);
                    }
                }
            }
        }

        return metadata;
    }

    /**
     * Logs the analytics event on the calling thread and leaves the database write to the worker.
     * Action 1 logs an addition and any other value a removal; the worker accepts only 1 and -1.
     */
    final void toggleFavoriteStation(final StationViewHolder holder,
            final int action) {
        final WorkerHandler h = workerHandler;
        // Resolves the station from the holder's current adapter position.
        final Station station = toStation(getStationItem(holder.getAdapterPosition()));

        final StationAdapter adapter = h.ownerRef.get();
        if (adapter != null) {
            if (1 == action) {
                AnalyticsEvents.logAddStation(adapter.context, "dir");
            } else {
                AnalyticsEvents.logRemoveStation(adapter.context, "dir");
            }
        }

        final StationFavTask m = new StationFavTask();
        m.action = action;
        m.station = station;

        // Only the send happens here; the result arrives later as a toast from the reply handler.
        h.sendMessage(h.obtainMessage(MSG_ACTION_FAV_STATION, m));
    }

    /**
     * Same split as toggleFavoriteStation, but carries the song metadata for the holder's
     * position.
     */
    final void toggleFavoriteSong(final StationViewHolder holder, final int action) {
        final WorkerHandler h = workerHandler;
        final Bundle metadata = getMetadataBundle(holder.getAdapterPosition());

        final StationAdapter adapter = h.ownerRef.get();
        if (adapter != null) {
            if (1 == action) {
                AnalyticsEvents.logAddSong(adapter.context, "dir");
            } else {
                AnalyticsEvents.logRemoveSong(adapter.context, "dir");
            }
        }

        final SongFavTask m = new SongFavTask();
        m.action = action;
        m.metadata = metadata;

        h.sendMessage(h.obtainMessage(MSG_ACTION_FAV_SONG, m));
    }

    static final class SearchMessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageView;

        public SearchMessageViewHolder(View itemView) {
            super(itemView);
            // The inflated layout root itself is cast to the TextView.
            messageView = (TextView) itemView;
        }
    }

    static final class ParentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView extraView;

        public ParentViewHolder(View itemView, final StationAdapter adapter,
                                final ActionListener listener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text);
            extraView = (TextView) itemView.findViewById(R.id.textExtra);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Converts the adapter position back to a cursor row before reading. Column 5
                    // is passed as the name, column 1 as the type and column 2 as the link.
                    final Cursor cursor = adapter.cursor;
                    if (cursor.moveToPosition(getAdapterPosition()
                            - (adapter.hasSearchMessage ? 1 : 0))) {
                        listener.onParentSelected(cursor.getString(5), cursor.getInt(1),
                                cursor.getString(2));
                    }
                }
            });
        }
    }

    /**
     * Runs favorite lookups and writes on the background looper. Each task object is filled in
     * place with its result, and the same object is posted to uiHandler under the same message
     * code. The adapter is held weakly; once it is collected, tasks report -1 and no toast is
     * shown.
     */
    static final class WorkerHandler extends Handler {

        WeakReference<StationAdapter> ownerRef;
        private Handler uiHandler;

        @SuppressLint("HandlerLeak")
        public WorkerHandler(final Looper looper, final StationAdapter owner) {
            super(looper);
            ownerRef = new WeakReference<StationAdapter>(owner);

            // The no-argument Handler binds to the looper of the thread running this constructor,
            // so replies and view updates run there.
            uiHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // State -1 disables a button, 0 shows it selected and 1 shows it
                        // unselected.
                        case MSG_STATUS_FAV:
                            FavoriteStatusTask sm = (FavoriteStatusTask) msg.obj;
                            // The holder is held weakly so a pending status check does not keep a
                            // discarded row alive.
                            StationViewHolder holder = sm.holderRef.get();
                            if (holder != null) {
                                holder.favStationButton.setEnabled(-1 != sm.stationFavState);
                                holder.favStationButton
                                        .setSelected(0 == sm.stationFavState);
                                holder.favSongButton
                                        .setEnabled(-1 != sm.songFavState);
                                holder.favSongButton
                                        .setSelected(0 == sm.songFavState);
                            }
                            break;
                        case MSG_ACTION_FAV_SONG:
                            SongFavTask sfm = (SongFavTask) msg.obj;
                            StationAdapter adapter = ownerRef.get();
                            if (adapter != null) {
                                // Result 0 means added, 1 means removed; anything else shows the
                                // general error toast.
                                if (sfm.result == 0) {
                                    Toast.makeText(adapter.context, R.string.toast_tag_added,
                                            Toast.LENGTH_SHORT).show();
                                } else if (1 == sfm.result) {
                                    Toast.makeText(adapter.context, R.string.toast_tag_removed,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(adapter.context, R.string.toast_general_error,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case MSG_ACTION_FAV_STATION:
                            StationFavTask stationMessage = (StationFavTask) msg.obj;
                            StationAdapter owner = ownerRef.get();
                            if (owner != null) {
                                int rid = R.string.toast_general_error;

                                if (stationMessage.result == 0) {
                                    rid = R.string.toast_fav_added;
                                    // A successful addition also starts caching the station's
                                    // playlist through the background service.
                                    PlaylistCacheService.startCaching(owner.context,
                                            stationMessage.station.stationId, false);
                                } else if (1 == stationMessage.result) {
                                    rid = R.string.toast_fav_removed;
                                }

                                Toast.makeText(owner.context, rid, Toast.LENGTH_SHORT).show();
                            }

                            break;
                    }
                }
            };
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTION_FAV_SONG: {
                    SongFavTask m = (SongFavTask) msg.obj;
                    final StationAdapter adapter = ownerRef.get();
                    // Starts at -1 so any failed or skipped write reports an error.
                    m.result = -1;

                    if (adapter != null) {
                        if (1 == m.action) {
                            ContentResolver resolver = adapter.context.getContentResolver();
                            boolean added = UserDataContract.FavoriteSongs
                                    .addFavorite(resolver, m.metadata.getString("title"),
                                            m.metadata.getString("artist"));

                            if (added) {
                                m.result = 0;
                            }
                        } else if (-1 == m.action) {
                            ContentResolver resolver = adapter.context.getContentResolver();
                            boolean removed = UserDataContract.FavoriteSongs.removeFavorite(resolver,
                                    m.metadata.getString("title"),
                                    m.metadata.getString("artist"));

                            if (removed) {
                                m.result = 1;
                            }
                        } else {
                            // Any action other than 1 or -1 is logged, and no reply is posted.
                            Log.w(TAG, "MSG_ACTION_FAV_SONG :: Invalid task!");
                            break;
                        }
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ACTION_FAV_SONG, m));
                    break;
                }
                case MSG_ACTION_FAV_STATION: {
                    StationFavTask m = (StationFavTask) msg.obj;
                    final StationAdapter owner = ownerRef.get();
                    m.result = -1;

                    if (owner != null) {
                        ContentResolver resolver = owner.context.getContentResolver();
                        if (1 == m.action) {
                            long favoriteId = UserDataContract.FavoriteStations
                                    .addFavoriteStation(resolver, m.station);
                            if (0 < favoriteId) {
                                m.result = 0;
                            }
                        } else if (-1 == m.action) {
                            final Cursor existingFav;
                            String reference = null;

                            // Non-playlist stations carry their source as the first tag, so the
                            // lookup uses both the playlist URL and that tag.
                            if (!m.station.tags.isEmpty()) {
                                reference = m.station.tags.get(0);
                            }
                            existingFav = UserDataContract.FavoriteStations
                                    .findStation2(resolver, new String[]{"_id"},
                                            m.station.playlistUrl, reference);

                            if (existingFav != null) {
                                // Only the first matching favorite is removed. No match leaves the
                                // result at -1.
                                if (existingFav.moveToFirst()) {
                                    UserDataContract.FavoriteStations.removeFavoriteStation(resolver,
                                            existingFav.getLong(0));
                                    m.result = 1;
                                }

                                // The lookup cursor is closed whether or not a match was found.
                                existingFav.close();
                            }
                        } else {
                            Log.w(TAG, "MSG_ACTION_FAV_STATION :: Invalid task!");
                            break;
                        }
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ACTION_FAV_STATION, m));
                    break;
                }
                case MSG_STATUS_FAV: {
                    FavoriteStatusTask m = (FavoriteStatusTask) msg.obj;
                    final StationAdapter owner = ownerRef.get();
                    // Both states start disabled; each is computed only when its input is present.
                    m.stationFavState = -1;
                    m.songFavState = -1;

                    if (owner != null) {
                        final ContentResolver resolver = owner.context.getContentResolver();
                        final int songState;
                        final int stationState;

                        // getMetadataBundle omits empty values, so a row with neither title nor
                        // artist keeps the song button disabled.
                        if (m.metadata.containsKey("title")
                                || m.metadata.containsKey("artist")) {
                            songState = UserDataContract.FavoriteSongs
                                    .getFavoriteStatus(resolver,
                                            m.metadata.getString("title"),
                                            m.metadata.getString("artist"));

                            // Contract status 1 becomes 0, shown selected. Status 0 becomes 1,
                            // shown unselected. Anything else becomes -1, which disables the
                            // button.
                            switch (songState) {
                                case 0:
                                    m.songFavState = 1;
                                    break;
                                case 1:
                                    m.songFavState = 0;
                                    break;
                                default:
                                    m.songFavState = -1;
                                    break;
                            }
                        }

                        // A null station, as for song rows, leaves the station button disabled.
                        if (m.station != null) {
                            String reference = null;
                            if (!m.station.tags.isEmpty()) {
                                reference = m.station.tags.get(0);
                            }
                            stationState = UserDataContract.FavoriteStations
                                    .getFavoriteStatus(resolver, m.station.playlistUrl, reference);

                            switch (stationState) {
                                case 0:
                                    m.stationFavState = 1;
                                    break;
                                case 1:
                                    m.stationFavState = 0;
                                    break;
                                default:
                                    m.stationFavState = -1;
                                    break;
                            }
                        }
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_STATUS_FAV, m));
                    break;
                }
            }
        }
    }

    /**
     * Holds a station or song row and routes its clicks. The row itself goes through
     * clickListener; the expand, share and favorite buttons go through onClick. Every cursor read
     * subtracts one when the message row is shown.
     */
    static final class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView artistView;
        public TextView stationNameView;

        public View activeIndicator;

        public ImageArtView artView;

        private View optionsView;
        private boolean expanded;

        private ImageButton shareButton;
        private ImageButton alarmButton;
        private ImageButton buyButton;
        private ImageButton favSongButton;
        private ImageButton favStationButton;
        private ImageButton expandButton;

        /**
         * Refresh target for station rows. The adapter fills its message code, type, view, key and
         * handler.
         */
        private final TextTarget itemState;
        private ActionListener listener;

        private StationAdapter host;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Cursor cursor = host.cursor;
                if (cursor.moveToPosition(getAdapterPosition()
                        - (host.hasSearchMessage ? 1 : 0))) {
                    // Only types 1 and 2 react. Song rows that carry a station id in column 14
                    // open that station instead of the song.
                    final int mediaType = cursor.getInt(3);

                    switch (mediaType) {
                        case 1:
                            listener.onStationSelected(
                                    cursor.getString(10),
                                    cursor.getString(14),
                                    cursor.getString(15));
                            break;
                        case 2: {
                            final String stationId = cursor.getString(14);

                            if (TextUtils.isEmpty(stationId)) {
                                // Artist comes from column 8 and title from column 7.
                                listener.onSongSelected(
                                        cursor.getString(8),
                                        cursor.getString(7));
                            } else {
                                listener.onStationSelected(
                                        cursor.getString(10),
                                        cursor.getString(14),
                                        cursor.getString(15));
                            }
                            break;
                        }
                    }
                }
            }
        };

        public StationViewHolder(View itemView, StationAdapter host,
                                 final ActionListener listener) {
            super(itemView);

            this.host = host;
            this.listener = listener;

            itemView.setOnClickListener(clickListener);

            activeIndicator = itemView.findViewById(R.id.active);

            artView = (ImageArtView) itemView.findViewById(R.id.image);
            artView.setDefaultImageResource(R.drawable.ic_empty_image_art);

            titleView = (TextView) itemView.findViewById(R.id.text1);
            artistView = (TextView) itemView.findViewById(R.id.text2);
            stationNameView = (TextView) itemView.findViewById(R.id.text3);

            titleView.setSingleLine();
            artistView.setSingleLine();
            stationNameView.setSingleLine();

            expandButton = (ImageButton) itemView.findViewById(R.id.expand);
            expandButton.setOnClickListener(this);

            optionsView = itemView.findViewById(R.id.expandOptions);
            optionsView.setVisibility(View.GONE);

            alarmButton = (ImageButton) itemView.findViewById(R.id.btnActionAlarm);
            buyButton = (ImageButton) itemView.findViewById(R.id.btnActionBuy);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnActionShare);
            favSongButton = (ImageButton) itemView.findViewById(R.id.btnActionFavSong);
            favStationButton = (ImageButton) itemView.findViewById(R.id.btnActionFavStation);

            alarmButton.setOnClickListener(this);
            buyButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            favSongButton.setOnClickListener(this);
            favStationButton.setOnClickListener(this);

            itemState = new TextTarget();
        }

        public final void setActive(final boolean active) {
            activeIndicator.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        /**
         * Falls back to the holder's stable item id when the cursor cannot reach the row.
         */
        private long cursorItemId() {
            final Cursor cursor = host.cursor;
            return cursor.moveToPosition(getAdapterPosition() - (host.hasSearchMessage ? 1 : 0))
                    ? cursor.getLong(0) : getItemId();
        }

        /**
         * Touches the options view only when the state changes.
         */
        public final void setExpanded(boolean expanded) {
            if (this.expanded != expanded) {
                optionsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                this.expanded = expanded;
            }
        }

        @Override
        public void onClick(final View v) {
            final Cursor cursor;

            switch (v.getId()) {
                case R.id.expand: {
                    final boolean expanding;
                    final StationAdapter adapter = host;
                    // The row expands unless it is already the selected one, so a second tap
                    // collapses it.
                    expanding = !(adapter.selectedItemId == cursorItemId());
                    final int previousPosition = adapter.selectedPosition;
                    final int position = getAdapterPosition();

                    setExpanded(expanding);

                    if (expanding) {
                        adapter.selectedItemId = cursorItemId();
                        adapter.selectedPosition = position;

                        // Rebinding the previously expanded row lets bindViewHolder collapse it,
                        // since its id no longer matches selectedItemId.
                        if (previousPosition >= 0) {
                            adapter.notifyItemChanged(previousPosition);
                        }

                        final Station station = StationAdapter
                                .toStation(adapter.getStationItem(position));
                        final Bundle metadata = adapter.getMetadataBundle(position);
                        // Favorite buttons stay disabled until the worker's status reply arrives
                        // for this row.
                        favSongButton.setEnabled(false);
                        favStationButton.setEnabled(false);

                        final WorkerHandler h = adapter.workerHandler;
                        final FavoriteStatusTask m = new FavoriteStatusTask();
                        m.holderRef = new WeakReference<StationViewHolder>(this);
                        m.station = station;
                        m.metadata = metadata;
                        h.sendMessage(h.obtainMessage(MSG_STATUS_FAV, m));
                    } else {
                        // Collapsing clears the selection and rebinds this row.
                        adapter.selectedItemId = -1;
                        adapter.selectedPosition = -1;
                        adapter.notifyItemChanged(position);
                    }

                    break;
                }
                case R.id.btnActionShare:
                    cursor = host.cursor;
                    if (cursor.moveToPosition(getAdapterPosition()
                            - (host.hasSearchMessage ? 1 : 0))) {
                        Bundle station = null;

                        // Only station rows send a station bundle. The song bundle is always sent,
                        // with columns 8 and 7 as artist and title.
                        if (1 == cursor.getInt(3)) {
                            station = new Bundle();
                            station.putString("title", cursor.getString(10));
                            station.putString("source_data", cursor.getString(14));
                            station.putString("source_mime", cursor.getString(15));
                        }

                        Bundle current = new Bundle();
                        current.putString("artist", cursor.getString(8));
                        current.putString("title", cursor.getString(7));

                        listener.onShare(station, current);
                    }
                    break;
                case R.id.btnActionFavSong:
                    // Selected means already favorited, so a tap removes. The button flips at
                    // once, before the worker answers with a toast.
                    if (!v.isSelected()) {
                        host.toggleFavoriteSong(this, 1);
                        v.setSelected(true);
                    } else {
                        host.toggleFavoriteSong(this, -1);
                        v.setSelected(false);
                    }
                    break;
                case R.id.btnActionFavStation:
                    if (!v.isSelected()) {
                        host.toggleFavoriteStation(this, 1);
                        v.setSelected(true);
                    } else {
                        host.toggleFavoriteStation(this, -1);
                        v.setSelected(false);
                    }
                    break;
            }

        }
    }

    /**
     * Carries a status request to the worker and the two resulting states back; each state is -1,
     * 0 or 1 as the reply handler reads it.
     */
    static final class FavoriteStatusTask {

        public Station station;
        public Bundle metadata;
        public WeakReference<StationViewHolder> holderRef;

        public int songFavState;
        public int stationFavState;
    }

    /**
     * Action 1 adds and -1 removes. The result is 0 for added, 1 for removed and -1 for failure.
     */
    static final class SongFavTask {

        public Bundle metadata;
        public int result;
        public int action;
    }

    /**
     * Same action and result codes as SongFavTask, applied to a station.
     */
    static final class StationFavTask {

        public Station station;
        public int result;
        public int action;
    }

    private static final class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Shared by every listener instance, so each URL fades in only on its first successful
         * load in the process; later loads of the same URL appear without animation.
         */
        static final List<String> shownUrls = Collections
                .synchronizedList(new LinkedList<String>());

        private FadeInImageListener() {
        }

        @Override
        public void onLoadingComplete(String url, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                // A null bitmap skips both the animation and the record, so a later successful
                // load still fades in.
                boolean firstDisplay = !shownUrls.contains(url);

                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(url);
                }
            }
        }
    }

    /**
     * Callbacks are invoked from the row click handlers on the UI thread.
     */
    public interface ActionListener {

        void onParentSelected(final String name, final int type, final String link);

        void onStationSelected(final String name, final String link, final String type);

        void onSongSelected(final String artist, final String title);

        void onShare(final Bundle station, final Bundle song);
    }
}
