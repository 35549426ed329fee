/*
 * Shows a Playlist as RecyclerView rows built from a layout the caller chooses, which must contain
 * track_row_title and track_row_description. Click and context-menu listeners are attached once
 * per holder in onCreateViewHolder, and each one passes the row's adapter position to the matching
 * caller listener. onBindViewHolder only fills in the texts and the bold state. A null playlist
 * shows no rows, and setPlaylist swaps the list and rebinds every row.
 */
package mana.telugu.best.item.songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track's title in bold. A tap selects
 * the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context c, TrackSelectionListener sel, TrackContextMenuListener ctx,
                           Playlist p, int rowLayoutRes) {
        inflater = LayoutInflater.from(c);
        selectionListener = sel;
        contextMenuListener = ctx;
        playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used to hold the
        // inflated row.
        final RecyclerView.ViewHolder holder
            = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {};
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at creation, so a
                // recycled holder reports the row it currently shows; during layout changes this
                // can be NO_POSITION (-1).
                selectionListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.track_row_title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.track_row_description);
        title.setText(item != null ? item.title : null);
        // playlist cannot be null here: getItemCount returns 0 for a null playlist, so no row is
        // bound. The bold state follows the playlist's current index only when the row is rebound.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item != null ? item.description : null);
    }
}
