/*
 * Shows a Playlist in a RecyclerView, with one inflated playlist_row per item. setPlaylist can
 * replace the playlist at any time and rebinds every row; a null playlist shows no rows. Each
 * row's click and context-menu callbacks are wired once, when its holder is created. They read the
 * holder's adapter position only when they fire, so they report where the row is now, not where it
 * was first bound.
 */
package com.evsalix.maydayimenes;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, its description where there is one, the current
 * track in bold. A tap and a long press are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	interface OnItemClickListener {
		void onPlaylistItemClick(int index);
	}

	interface OnCreateContextMenuListener {
		void buildContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnCreateContextMenuListener contextMenuListener;
	/**
	 * Not final, because setPlaylist swaps it; assigning it directly skips notifyDataSetChanged,
	 * so the rows keep their last binding until something rebinds them.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener,
					OnCreateContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, which also moves the bold from the old current index to the new one.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Giving zero rows for a null playlist means onBindViewHolder never reads a null playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row has no
				// position, for instance during a pending data change, and that value is passed on
				// as it is.
				clickListener.onPlaylistItemClick(holder.getAdapterPosition());
			}

		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The position is read when the menu is built, so it matches the row that was
				// long-pressed.
				contextMenuListener.buildContextMenu(menu, holder.getAdapterPosition());
			}

		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Only the row whose position equals getCurrentIndex() is bold, and an index that matches
		// no row, such as -1, leaves every row normal. Setting the typeface on every bind keeps a
		// recycled row from keeping an old bold.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null item or a null or empty description hides the line with GONE, so the row shrinks
		// to its title.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			// Looked up once per holder, so binding a recycled row does no view search.
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
		}
	}
}
