/*
 * Turns the playlist into RecyclerView rows and passes row taps and long presses back to the
 * owning screen. Each row's click and menu listeners are set once, when the row is created, and
 * they read the holder's position only when the event fires. onBindViewHolder then draws a track's
 * text and its current and state marks from the shared playlist. The playlist may be null, which
 * gives an empty list, and setPlaylist swaps it and redraws every row.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a player screen's list, one a track of its Playlist, from the screen's row layout
 * (audio_list_row_audionnnnnn: row_title, row_description, row_state). The current track's row is
 * marked, with its playback state. A tap plays through ItemClickListener; a long press opens the
 * row's context menu: the screen's items (ContextMenuListener), then the play and cache items
 * (groups 11-19) that its onContextItemSelected handles. Item ids are track positions.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Called with the row's adapter position at the moment of the tap, not the position it was
     * first bound at.
     */
    public interface ItemClickListener {
        void onItemClick(int trackIndex);
    }

    /**
     * Called before the adapter adds its own items, so the screen's items come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Finds the three child views once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            stateView = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ from the old one, so every row is rebound rather than any
        // single row updated.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are made for it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is reused for other tracks as the list scrolls, so the position is
                // looked up at click time instead of captured when the row was made.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Read at press time for the same reason as the click; the same position goes to
                // the screen's items and to addTrackItems.
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                addTrackItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // An empty or missing description is hidden with GONE, so it takes no space and the title
        // stands alone.
        holder.descriptionView.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state marks the current track's row for any drawable in the row layout
        // that reacts to it, and clears it on a recycled row.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // The current row shows pause when paused and play in any other state but Stopped; every
        // other row must hide the icon, or a recycled row would keep the icon of the track it
        // showed before.
        if (current && (state == AudioService.PlaybackState.Paused)) {
            holder.stateView.setImageResource(R.drawable.ic_pause);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else if (current && (state != AudioService.PlaybackState.Stopped)) {
            holder.stateView.setImageResource(R.drawable.ic_play);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.stateView.setVisibility(View.GONE);
        }
    }

    /** Play for every track, pause and stop for the one playing, and the cache items for a remote file. */
    private void addTrackItems(ContextMenu menu, int position) {
        // With no track at this position, the menu keeps only the screen's items.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The group id names the action and the item id carries the position; e.g. a current,
        // playing, cacheable file at position 3 gets groups 14, 16, 17, 18, 11, 12, 13 and 19, all
        // with id 3.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only on the current track, and only while playback is not
        // Stopped.
        if (playlist.isCurrentIndex(position) && (playlist.playbackState != AudioService.PlaybackState.Stopped)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A live stream has no position to reset, so the item is left out for it.
        if (!item.type.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
