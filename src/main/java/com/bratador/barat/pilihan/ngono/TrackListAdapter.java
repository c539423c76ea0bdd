/*
 * Shows the playlist it holds and reads each row's item and current state from that Playlist at
 * bind time. A caller that changes the playlist or its current index must call setPlaylist or a
 * notify method for rows to update. Taps and long presses pass the holder's adapter position to
 * the listeners given to the constructor.
 */
package com.bratador.barat.pilihan.ngono;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, with its title; the current track's row is marked. A tap
 * plays the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * May be null; the adapter then reports no rows.
	 */
	private Playlist playlist;

	TrackListAdapter(Context context, OnTrackClickListener clickListener,
					 OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, as the new playlist may differ in size and current track.
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
		return new TrackViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A track without a title shows its URI instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.itemView.setActivated(current);
		// Both branches set a colour, so a recycled row that was the current one loses its
		// highlight.
		holder.itemView.setBackgroundColor(current
				? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data is
			// being changed; the listener receives that value as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
