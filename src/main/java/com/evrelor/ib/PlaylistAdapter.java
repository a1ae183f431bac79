/*
 * Feeds a RecyclerView from the playlist field. getItemCount and getItem read it, onBindViewHolder
 * fills each row from the item and from the playlist's current index, and setPlaylist swaps it and
 * redraws every row. Each ViewHolder looks up its two text views once. It sends taps and
 * context-menu creation to the adapter's listeners with its live adapter position, and skips a
 * listener that is null.
 */
package com.evrelor.ib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist item, in the screen's row layout (row_title,
 * row_description). The current track's title is bold. A tap hands the row's position to the
 * TrackClickListener; a long press opens the row's context menu, which the TrackMenuListener
 * fills and whose chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; a layout without row_title or row_description still
     * works, because binding skips the missing view.
     */
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and null makes the list empty through getItemCount.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The item at position, null without a playlist or out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist, or an empty list for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new lists are never compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : null);
            // NORMAL must be set as well as BOLD, since a recycled holder may still carry bold
            // from the row it showed before.
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            String description = item != null ? item.description : null;
            holder.descriptionView.setText(description);
            // GONE rather than INVISIBLE, so a row with a null or empty description gives that
            // view no space.
            holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            // findViewById gives null when the layout lacks the id, which is why onBindViewHolder
            // checks both views before use.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // The menu opens through the window, which hands the chosen item to the activity's
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is read at tap time, so it reflects the current data even
                // after rows have moved; during a pending update it can be
                // RecyclerView.NO_POSITION.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // Passes the same live position as onClick; the listener adds all menu items, so
                // with no listener the menu stays empty.
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
