/*
 * Binds a playlist's tracks to recycled rows and passes row clicks and context-menu requests, by
 * adapter position, to the two listeners given at construction. The row count comes from
 * playlist.size(), so a null playlist shows no rows.
 */
package com.ixtabex.khalid_aljalil;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List rows of a playlist: title and description, the current track in bold. A click selects the track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectListener selectListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Assigning this public field directly does not redraw the list; setPlaylist also calls
     * notifyDataSetChanged.
     */
    public Playlist playlist;

    public PlaylistAdapter(final Context context, final OnTrackSelectListener selectListener,
                           final OnTrackMenuListener menuListener, final Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold current-track mark; a change of
        // currentTrack alone needs a similar notify from the caller.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        // The position is below size(), so getItem returns a track here; its description must be
        // non-null for the length check.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // A null typeface keeps the default family and changes only the style.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated, so listeners must accept -1; both listeners are called without null checks.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
