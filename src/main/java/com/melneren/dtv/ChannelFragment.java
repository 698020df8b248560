/*
 * Shows a slide-in channel list built from the activity's mDVBClient, with either every channel or
 * only favourites, plus a floating expansion panel with favourite and EPG buttons beside the
 * selected row. Each call to showChannelFragment rebuilds the row maps and adapter, selects the
 * current channel and installs a scroll listener. The tab buttons change mPageID and then call
 * showChannelFragment again. The hosting activity must be a MainActivity that implements
 * ChannelListListener, because getActivity() is cast to both.
 */
package com.melneren.dtv;

import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelFragment extends Fragment {

	private static String TAG = "ChannelFragment";
	/**
	 * Page codes stored in mPageID. Only equality between them matters: they pick the header
	 * background and decide whether non-favourites are skipped.
	 */
	private final int PAGE_CHANNEL_LIST = 6;
	private final int PAGE_FAV_LIST = 9;

	private Button mBtnTV;
	private Button mBtnFav;
	private ImageButton mBtnExFav;
	private ImageButton mBtnExEPG;

	private LinearLayout mLayoutChannelTop;
	private LinearLayout mLayoutExpasion;
	private RelativeLayout mLayoutChannel;
	private ListView mListChannel;
	private ChannelAdapter mAdapterChannel;
	/**
	 * One map per shown row. The channel_index key holds the mDVBClient index, which differs from
	 * the row position on the favourites page.
	 */
	private ArrayList<HashMap<String, Object>> mArrayChannel;

	/**
	 * First visible adapter position, kept by the scroll listener. setExpasionPosition subtracts
	 * it to find the row's child view.
	 */
	private int mIndexChannel;

	private int mPageID;


	public void hideChannelFragment() {
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));

		mLayoutChannel.setVisibility(View.GONE);
		mLayoutExpasion.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.channel, container, false);
		mIndexChannel = 0;

		mLayoutChannel = (RelativeLayout) view.findViewById(R.id.layout_channel);
		mLayoutExpasion = (LinearLayout) view.findViewById(R.id.layout_expasion);
		mLayoutChannelTop = (LinearLayout) view.findViewById(R.id.layout_channel_top);

		mBtnTV = (Button) view.findViewById(R.id.button_tv);
		mBtnTV.setOnClickListener(mClickListener);
		mBtnFav = (Button) view.findViewById(R.id.button_fav);
		mBtnFav.setOnClickListener(mClickListener);
		mBtnExFav = (ImageButton) view.findViewById(R.id.button_ex_fav);
		mBtnExFav.setOnClickListener(mClickListener);
		mBtnExEPG = (ImageButton) view.findViewById(R.id.button_ex_epg);
		mBtnExEPG.setOnClickListener(mClickListener);
		mListChannel = (ListView) view.findViewById(R.id.list_channel);

		mLayoutChannel.setVisibility(View.GONE);
		mLayoutExpasion.setVisibility(View.GONE);

		mPageID = PAGE_CHANNEL_LIST;
		
		return view;
	}

	/**
	 * Normalises the name to lowercase with spaces removed, so "My Channel" becomes "mychannel",
	 * then compares it with each entry of channel_name_array. The logo id is read from
	 * channel_id_array at the matching index, so the two arrays must share one order. Returns -1
	 * when nothing matches.
	 */
	private int setChannelLogo(String channel_name) {

		String[] channel_array;
		int logo = -1;

		channel_array = getActivity().getResources().getStringArray(R.array.channel_name_array);

		String temp = channel_name.toLowerCase().replaceAll(" ", "");

		Log.d(TAG, "channelName.toLowerCase().trim()=" + temp);

		// the last matching name wins
		for (int i = 0; i < channel_array.length; i++)
		{
			if (temp.equals(channel_array[i]))
			{
				Log.d(TAG, temp + "," + channel_array[i]);
				TypedArray ids = getActivity().getResources().obtainTypedArray(R.array.channel_id_array);
				logo = ids.getResourceId(i, -1);
				ids.recycle();
			}
		}

		return logo;
	}

	/**
	 * Flips the favourite flag of the adapter's selected row in both mDVBClient and the row map,
	 * then redraws the list. The icon shows what the next press does: a row that has just become a
	 * favourite shows the remove icon.
	 */
	private void setChannelFav() {
		int position = mAdapterChannel.getSelected();
		int fav = (Integer) mArrayChannel.get(position).get("channel_fav");

		if (fav == 1) {
			mBtnExFav.setImageResource(R.drawable.expasion_fav_add);
			fav = 0;
		} else {
			mBtnExFav.setImageResource(R.drawable.expasion_fav_remove);
			fav = 1;
		}

		((MainActivity) getActivity()).mDVBClient.setChannelfavor((Integer) mArrayChannel.get(position).get("channel_index"), fav);
		mArrayChannel.get(position).put("channel_fav", fav);
		mAdapterChannel.notifyDataSetChanged();
	}

	/**
	 * Lines the panel up with the row at position, where index is the first visible position.
	 * getChildAt counts only visible children, so position 12 with index 10 reads child 2. The
	 * panel is left as it is if the row is above the first visible one, is not laid out, starts
	 * above the list on screen, or sits less than 73 pixels from the bottom of the visible frame.
	 */
	private void setExpasionPosition(int position, int index, int fav) {
		position = position - index;
		if (position < 0)
			return;

		Rect temp = new Rect();
		mListChannel.getWindowVisibleDisplayFrame(temp);
		int[] array_xy = new int[2];
		mListChannel.getLocationOnScreen(array_xy);

		int[] pos_xy = new int[2];
		View view = mListChannel.getChildAt(position);
		if (view == null)
			return;

		view.getLocationOnScreen(pos_xy);

		if (pos_xy[1] < array_xy[1])
			return;
		if (temp.bottom - pos_xy[1] < 73)
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutExpasion.getLayoutParams();

		// The row's screen y is used directly as the panel's top margin.
		params.topMargin = pos_xy[1];

		mLayoutExpasion.setLayoutParams(params);

		if (fav == 1) {
			mBtnExFav.setImageResource(R.drawable.expasion_fav_remove);
		} else {
			mBtnExFav.setImageResource(R.drawable.expasion_fav_add);
		}

		mLayoutExpasion.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts from scratch on every call: it creates a new map list and adapter, then adds one row
	 * per mDVBClient channel, skipping non-favourites on the favourites page.
	 */
	public void showChannelFragment() {
		if (mPageID == PAGE_FAV_LIST) {
			mLayoutChannelTop.setBackgroundResource(R.drawable.ch_top_bg_fav);
		} else if (mPageID == PAGE_CHANNEL_LIST) {
			mLayoutChannelTop.setBackgroundResource(R.drawable.ch_top_bg_tv);
		}

		mListChannel.setOnItemClickListener(mChannelClickListener);

		mArrayChannel = new ArrayList<HashMap<String, Object>>();
		mAdapterChannel = new ChannelAdapter(getActivity(), mArrayChannel, R.layout.channel_item, new String[] {
				"channel_name", "channel_fav" }, new int[] {
				R.id.text_channelname, R.id.image_favorite });

		mListChannel.setAdapter(mAdapterChannel);

		int size = ((MainActivity) getActivity()).mDVBClient.getChannelSize();

		if (size > 0) {
			for (int index = 0; index < size; index++) {
				String channel_name = ((MainActivity) getActivity()).mDVBClient.getChannelName(index);
				int channel_fav = ((MainActivity) getActivity()).mDVBClient.getChannelfavor(index);

				if (mPageID == PAGE_FAV_LIST) {
					if (channel_fav == 0)
						continue;
				}

				int channel_icon = setChannelLogo(channel_name);

				HashMap<String, Object> item = new HashMap<String, Object>();

				// Channels without a matching logo fall back to the generic channel image.
				if (channel_icon == -1) {
					item.put("channel_icon", R.drawable.image_channel);
				} else {
					item.put("channel_icon", channel_icon);
				}
				item.put("channel_index", index);
				item.put("channel_name", channel_name);
				item.put("channel_fav", channel_fav);
				item.put("channel_hd", R.drawable.res_sd);
				mArrayChannel.add(item);
			}

			int current_id = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();
			// On the favourites page, row positions don't match channel indices, so the current
			// channel is found by its channel_index. Every row on that page is a favourite, hence
			// fav 1. If the current channel is not a favourite, nothing is selected.
			if (mPageID != PAGE_CHANNEL_LIST) {
				for (int i = 0; i < mArrayChannel.size(); i++) {
					int channel_id = (Integer) mArrayChannel.get(i).get("channel_index");
					if (channel_id == current_id) {
						setExpasionPosition(i, mIndexChannel, 1);
						mAdapterChannel.setSelected(i);
						mListChannel.setSelection(i);
						break;
					}
				}
			} else {
				// The channel list page adds every channel in order, so the channel index equals
				// the row position.
				int i = current_id;
				int fav = (Integer) mArrayChannel.get(i).get("channel_fav");
				setExpasionPosition(i, mIndexChannel, fav);
				mAdapterChannel.setSelected(i);
				mListChannel.setSelection(i);
			}
		}

		mListChannel.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mIndexChannel = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// The panel is hidden while the list moves, because its margin would no longer
					// match the row.
					mLayoutExpasion.setVisibility(View.GONE);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling stops, the panel is moved back beside the selected row,
					// unless the selection is -1.
					int i = mAdapterChannel.getSelected();

					if (i != -1) {
						int fav = (Integer) mArrayChannel.get(i).get("channel_fav");
						setExpasionPosition(i, mIndexChannel, fav);
					}

					break;
				}
			}
		});

		mAdapterChannel.notifyDataSetChanged();

		mLayoutChannel.setVisibility(View.VISIBLE);
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));

		// The panel ends up hidden even after the placement above. It returns once a scroll
		// settles or a row is clicked.
		mLayoutExpasion.setVisibility(View.GONE);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The TV and favourites buttons rebuild the list even when the page has not changed.
			if (mBtnTV != null && v.getId() == mBtnTV.getId()) {
				if (mPageID != PAGE_CHANNEL_LIST) {
					mPageID = PAGE_CHANNEL_LIST;
				}

				showChannelFragment();
			} else if (mBtnFav != null && v.getId() == mBtnFav.getId()) {
				if (mPageID != PAGE_FAV_LIST) {
					mPageID = PAGE_FAV_LIST;
				}

				showChannelFragment();
			} else if (mBtnExFav != null && v.getId() == mBtnExFav.getId()) {
				setChannelFav();
			} else if (mBtnExEPG != null && v.getId() == mBtnExEPG.getId()) {
				// The list slides out before the activity is asked to show the EPG.
				hideChannelFragment();
				((ChannelListListener) getActivity()).onShowEPG();
			}
		}
	};

	private AdapterView.OnItemClickListener mChannelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// A click on the channel already playing changes nothing, including the selection.
			int channelid = (Integer) mArrayChannel.get(position).get("channel_index");

			if (channelid == ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex()) {
				return;
			}

			int fav = (Integer) mArrayChannel.get(position).get("channel_fav");
			setExpasionPosition(position, mIndexChannel, fav);

			mAdapterChannel.setSelected(position);
			// Invalidating forces every row to rebind, which moves the selection highlight.
			mAdapterChannel.notifyDataSetInvalidated();

			((ChannelListListener) getActivity()).onChannelSelected(channelid);
		}
	};

	/**
	 * Callbacks the host activity implements: one receives the chosen mDVBClient channel index,
	 * the other requests the EPG.
	 */
	public interface ChannelListListener {
		public void onChannelSelected(int channelid);

		public void onShowEPG();
	}

}
