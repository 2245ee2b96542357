/*
 * Binds a Playlist to RecyclerView rows by inflating the row layout given at construction and
 * filling each row's title and description from the AudioItem at that position. A null playlist
 * counts as empty, and setPlaylist swaps the data and redraws every row. Each TrackHolder
 * registers itself for taps and context-menu creation, reads its current adapter position, and
 * passes it to one of the two listeners given at construction.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a station screen's playlist: the title and description of each track. A tap selects
 * the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

  public interface TrackClickListener {
    void onTrackSelected(int position);
  }

  public interface TrackMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                         Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound, since the old and new playlists are not compared.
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
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself, while the parent is
    // still passed so the layout's params are resolved.
    return new TrackHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = getItem(position);
    // A missing item sets null text, which TextView shows as empty, so a recycled row does not
    // keep the previous track's labels.
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(item != null ? item.description : null);
  }

  class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    TrackHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      int position = getAdapterPosition();
      // The position is read when the event happens rather than stored at bind time, and
      // NO_POSITION, as for a row being removed, is ignored.
      if (position != RecyclerView.NO_POSITION) {
        clickListener.onTrackSelected(position);
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      int position = getAdapterPosition();
      // The same guard as onClick applies, so with no valid position the listener adds nothing to
      // the menu.
      if (position != RecyclerView.NO_POSITION) {
        menuListener.onCreateTrackContextMenu(menu, position);
      }
    }
  }
}
