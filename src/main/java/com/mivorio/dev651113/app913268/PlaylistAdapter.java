/*
 * Binds the items of a Playlist to RecyclerView rows and sends row gestures back to the screen
 * through the two listener interfaces. Each bind shows the item's title and description. When the
 * screen has set cacheControl and the cache holds the item's uri, the row also shows the record's
 * state name, and the playlist's current index gets the highlight colour. The row holder listens
 * for its own clicks and context menus, so taps and long presses reach the screen with the row's
 * adapter position. Assigning cacheControl refreshes nothing by itself; rows show it only on their
 * next bind or after a notify call.
 */
package com.mivorio.dev651113.app913268;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the track's download or playback state. A tap
 * plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        /**
         * Adds the screen's own entries; the adapter then adds the row's entries (groups 11 to 19).
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The row's context-menu groups, which the screen's onContextItemSelected handles.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE = 19;

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutId;
    /**
     * Display names of cache states, read once from R.array.cache_states and indexed by CacheState
     * ordinal, so the array must hold one name per constant in enum order; the constant with
     * ordinal 2 shows the third string.
     */
    private final String[] stateNames;
    /**
     * Not final because setPlaylist swaps it; it may be null, which getItem and getItemCount turn
     * into no item and zero rows.
     */
    private Playlist playlist;
    /**
     * The cache records shown in the rows; null until the screen has the cache service.
     */
    AudioCacheControl cacheControl;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int layoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
        stateNames = context.getResources().getStringArray(R.array.cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters apply.
        return new RowHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions under getItemCount, which is zero without a playlist,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Stays empty when there is no cache control or no file for the uri, and an empty state
        // hides the status view below.
        String state = "";
        if ((cacheControl != null) && cacheControl.hasFile(item.uri)) {
            state = stateNames[cacheControl.getItem(item.uri).state.ordinal()];
        }

        holder.status.setText(state);
        holder.status.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        // Resource 0 clears the background, so a recycled row that was the current one loses the
        // highlight.
        holder.itemView.setBackgroundResource(position == playlist.getCurrentIndex() ? R.color.row_current : 0);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        /**
         * The holder listens for its own view, so the listeners are set once per view and not on
         * every bind.
         */
        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's place in the current data, which stays right
            // after moves made since the bind.
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * Each entry's item id is the row's position. Download entries are only for remote tracks
         * that are not live.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries go in first, even when the row then adds none of its own.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            // A missing or unplayable item gets only the screen's entries.
            if ((item == null) || !playlist.isPlayable(position)) {
                return;
            }

            // The item id carries the position, so the screen's handler can find the track from
            // the MenuItem alone.
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
            if (item.isRemote() && !item.type.isLive()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
