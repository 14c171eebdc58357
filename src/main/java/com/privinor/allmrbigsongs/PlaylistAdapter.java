/*
 * Shows a page's playlist and adds cache actions to each row's context menu. The cache service is
 * bound only while the RecyclerView is attached to a window; the attach-state callbacks and
 * onAttached/onDetachedFromRecyclerView all go through bindCache and unbindCache, which the
 * cacheBound flag keeps balanced. Rows read their text from the Playlist. The context menu asks
 * AudioCacheService for the track's CacheItem at the moment the menu opens, so its actions follow
 * the state at that time, not at bind time.
 */
package com.privinor.allmrbigsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a page's playlist: title and description of each track, the current track marked.
 * A click on a row goes to the page's {@link PlaylistItemListener}. A row's context menu is
 * filled by the page's {@link TrackMenuListener}, then gets the cache actions (groups 11-19,
 * item id = row position) that fit the track's state in AudioCacheService, which the adapter
 * binds to while its list is on screen.
 */
@SuppressWarnings("WeakerAccess")
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
        implements View.OnAttachStateChangeListener {

    public interface PlaylistItemListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * A selected menu item's group names the cache action and its item id gives the row position.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_STREAM = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Used both to inflate rows and to bind or unbind the cache service, so it must outlive the
     * adapter's time on screen.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_subtitle and row_now_playing,
     * which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, and then the list has no rows.
     */
    private Playlist playlist;

    /**
     * The cache service while bound and connected, else null (every track then counts as not
     * downloaded).
     */
    private AudioCacheService cacheService;
    /**
     * True only between a bindService call that returned true and the matching unbind. This
     * prevents binding twice when both attach paths run, and prevents unbinding a connection that
     * was never bound.
     */
    private boolean cacheBound;

    /**
     * Binds without creating the service: the page starts it, the rows only read its state.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The weak reference can already be cleared, leaving cacheService null as if the
            // service were unbound.
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
                // Rebinds every row once the service can be read.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at a row, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.subtitle.setText(item != null ? item.description : null);
        // playlist is non-null here, because a null playlist gives a count of 0 and then no row is
        // bound.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(this);
        // A RecyclerView that is already in a window gets no further attach callback for that
        // attach, so the binding starts here.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            bindCache();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(this);
        // Also covers an adapter removed while still on screen, where no window-detach callback
        // follows.
        unbindCache();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        bindCache();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        unbindCache();
    }

    private void bindCache() {
        if (!cacheBound) {
            // Flags 0 mean the binding does not create the service, so bindService can return
            // false, for example when the service isn't running; cacheBound then stays false and a
            // later attach tries again.
            cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, 0);
        }
    }

    private void unbindCache() {
        if (cacheBound) {
            context.unbindService(cacheConnection);
            cacheBound = false;
            // onServiceDisconnected is not called on an unbind of our own, so the service
            // reference is dropped here.
            cacheService = null;
        }
    }

    /**
     * The cache actions for a downloadable track that is no live stream, while caching is on:
     * download (and play) or cancel while it downloads, play the download or stream it,
     * pause/stop/restart while it plays, delete a download.
     */
    void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isDownloadable() || item.type.isLiveStream() || !CachePreferences.isCacheEnabled()) {
            return;
        }
        // Without the service, CacheItem.empty() stands in, so the track counts as not cached.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        CacheItem.CacheState state = cacheItem.state;
        boolean cached = cacheItem.cached;
        boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
        // Worked examples: DOWNLOADING and not cached gives Cancel and Stream. Not cached and idle
        // gives Download and play, Download and Stream. Cached and PAUSED gives Play, Stop,
        // Restart and Delete download.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.control_pause);
        } else {
            menu.add(cached ? GROUP_PLAY : GROUP_STREAM, position, 0,
                    cached ? R.string.control_play : R.string.audio_context_menu_stream);
        }
        if (playing || state == CacheItem.CacheState.PAUSED) {
            menu.add(GROUP_STOP, position, 0, R.string.menu_stop);
        }
        if (playing || state == CacheItem.CacheState.PAUSED || state == CacheItem.CacheState.STOPPED) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView subtitle;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or its data changed before the next
            // layout; the click is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemListener.onTrackClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The page's items come first, then the cache actions after them.
                menuListener.onCreateTrackContextMenu(menu, position);
                addCacheActions(menu, position);
            }
        }
    }
}
