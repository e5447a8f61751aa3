/*
 * Each row is bound from the playlist entry at the same position, and the current index and player
 * state are read from the playlist itself. Rows already bound keep their old look until the
 * adapter is notified or setPlaylist is called. RowHolder finds its three views once per inflated
 * row. It passes taps and context-menu requests on by adapter position, so the two constructor
 * listeners decide what happens. A null playlist gives zero rows.
 */
package com.evvimex.ojokolokolo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: the title, the description, and the
 * player's state on the current track. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface OnTrackClickListener {
    void onTrackSelected(int position);
  }

  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener menuListener;
  /**
   * The layout must hold row_title and row_description TextViews and a row_state ImageView, which
   * RowHolder finds and casts.
   */
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * Rebinds every row, since the new list may differ in size and order.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // No null check is needed: RecyclerView only binds positions below getItemCount, so rows exist
    // only when the playlist is set and the index is valid.
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    AudioService.PlayerState state = playlist.playerState;
    // Preparing also shows the play icon, so a track is marked as soon as it starts loading. The
    // final branch clears the icon because holders are reused from other rows.
    if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
      holder.state.setImageResource(android.R.drawable.ic_media_play);
    } else if (current && state == AudioService.PlayerState.Paused) {
      holder.state.setImageResource(android.R.drawable.ic_media_pause);
    } else {
      holder.state.setImageDrawable(null);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      state = (ImageView) row.findViewById(R.id.row_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // The position is read at tap time, not stored at bind, so it follows later inserts and
      // moves; during a pending change it may be RecyclerView.NO_POSITION.
      clickListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
