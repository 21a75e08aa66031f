/*
 * Supplies rows for the navigation drawer's tab list from a list of TabModel. Each row shows the
 * tab's translated title and an icon downloaded from the tab's URL. Rows are tinted active or
 * inactive by comparing their position with the fragment's selected index. Rows are recycled
 * through a ViewHolder kept in the row's tag. The image view's own tag holds the icon URL, so a
 * download that finishes after the row has been reused is dropped. Colors are set only in getView,
 * so a change of selection shows only after the list redraws.
 */
package com.welvatia.mobility.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.session.TabModel;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;

import java.util.List;

/**
 * An adapter for use with a {@link android.widget.ListView}. This adapter is
 * used by
 * {@link com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment} for populating the tab
 * list.
 */
public class NavigationDrawerAdapter extends BaseAdapter {
	private static final String	TAG	= NavigationDrawerAdapter.class.getName();

	private NavigationDrawerFragment	_frag;
	private List<TabModel>				_tabModels;
	private LayoutInflater				_inflater;

	static class ViewHolder {
		private TextView	textView;
		private ImageView	imageView;
	}

	public NavigationDrawerAdapter(NavigationDrawerFragment frag, List<TabModel> tabModels) {
		_frag = frag;
		_tabModels = tabModels;
		_inflater = (LayoutInflater) _frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return _tabModels == null ? 0 : _tabModels.size();
	}

	@Override
	public TabModel getItem(int position) {
		return _tabModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabModel tabModel = _tabModels.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated without a parent. The ViewHolder caches the two child views so recycled
			// rows skip findViewById.
			convertView = _inflater.inflate(R.layout.nav_menu_child_row, null);
			viewHolder = new ViewHolder();

			viewHolder.textView = (TextView) convertView.findViewById(R.id.label);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A new download starts on every bind, including rebinds of recycled rows.
		_setImage(viewHolder, position);

		viewHolder.textView.setText(tabModel.getTranslatedTitle());

		int cellItemColor;
		// The same check drives both the text and icon tint and the row background.
		if (_frag.getSelectedNavItemIndex() == position)
			cellItemColor = ContextCompat.getColor(_frag.getContext(), R.color.activeCellItemsColor);
		else
			cellItemColor = ContextCompat.getColor(_frag.getContext(), R.color.inactiveCellItemsColor);
		viewHolder.textView.setTextColor(cellItemColor);
		viewHolder.imageView.setColorFilter(cellItemColor);

		int cellColor = _frag.getSelectedNavItemIndex() == position ? R.color.activeCellColor
				: R.color.white;
		convertView.setBackgroundColor(ContextCompat.getColor(_frag.getContext(), cellColor));

		return convertView;
	}

	private void _setImage(final ViewHolder viewHolder, int position) {
		TabModel tabModel = _tabModels.get(position);
		if (viewHolder.imageView != null) {
			// Cleared first so a recycled row does not show the previous tab's icon while the new
			// one loads.
			viewHolder.imageView.setImageDrawable(null);
			final String iconUrl = tabModel.getIcon();
			// The row keeps the icon URL of the tab it shows, so that a download for the tab it
			// showed before is dropped.
			viewHolder.imageView.setTag(iconUrl);
			if (iconUrl != null) {
				DownloadBitmapCommand cmd = new DownloadBitmapCommand(iconUrl, new DownloadBitmapCommand.OnBitmapDownloadHandler() {
					@Override
					public void onBitmapDownloaded(Bitmap result) {
						// Example: a row bound to tab A and then rebound to tab B has B's URL as
						// its tag, so A's late bitmap fails this check and is discarded.
						if (iconUrl.equals(viewHolder.imageView.getTag())) {
							Drawable drawable = new BitmapDrawable(viewHolder.imageView.getResources(), result);
							viewHolder.imageView.setVisibility(View.VISIBLE);
							viewHolder.imageView.setImageDrawable(drawable);
						}
					}

					@Override
					public void onBitmapDownloadFailure(String url) {
						// On failure the row keeps the empty image set above.
						Log.e(TAG, "Bitmap download failed with: " + url);
					}
				});

				cmd.execute();
			}
		}
	}
}
