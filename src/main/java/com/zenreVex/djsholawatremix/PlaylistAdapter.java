package com.zenreVex.djsholawatremix;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a Playlist's items with the row layout the screen gives. A tap on a row reaches
 * ItemClickListener.onItemClick and a long press builds the row's context menu through
 * ContextMenuListener.onCreateItemContextMenu; the chosen entry then goes to the activity's
 * onContextItemSelected. The row of the playlist's current track is shown activated and in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item shown at index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		if((playlist == null) || !playlist.isValidIndex(index))
		{
			return null;
		}
		return playlist.getItem(index);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		boolean current = (playlist != null) && playlist.isCurrentIndex(position);

		holder.itemView.setActivated(current);
		if(holder.title != null)
		{
			String text = null;
			if(item != null)
			{
				text = ((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
			}
			holder.title.setText(text);
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.title_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			int position = getAdapterPosition();
			if((clickListener != null) && (position != RecyclerView.NO_POSITION))
			{
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if((menuListener != null) && (position != RecyclerView.NO_POSITION))
			{
				menuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
