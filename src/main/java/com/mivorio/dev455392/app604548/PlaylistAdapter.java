/*
 * Binds a Playlist to RecyclerView rows: the row count and row content come straight from the
 * playlist, and setPlaylist swaps it and rebinds every row. Each RowHolder sets itself as its
 * row's click and context-menu listener and passes events on with its adapter position.
 */
package com.mivorio.dev455392.app604548;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, in the screen's row layout (views row_title and
 * row_description). The current track's row is activated. A tap and a long press (context menu)
 * on a row reach the screen through the two listeners, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface PlaylistItemClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface PlaylistContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; then getItemCount is 0 and no row is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
			PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds all rows, which also moves the activated highlight; a change of the current
		// index alone shows only after a rebind like this.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, null when there is none. */
	public Object getItem(int position) {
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
		AudioItem item = playlist.getItem(position);
		// An empty or null title falls back to the uri.
		String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		holder.title.setText(title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
			// removed, and it is passed on unchanged; Playlist.getItem returns null for it.
			if(clickListener != null)
				clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The screen adds the menu entries itself; the adapter adds none.
			if(contextMenuListener != null)
				contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
