/*
 * Renders setting rows from a list of maps, binding each key in the from array to the view id at
 * the same index in the to array, like SimpleAdapter but with its own inflate and bind path.
 * getView inflates or reuses a row, stores its target views as the row tag, and bindView fills
 * them. The row at mSelected gets a blue background, a non-zero mMode hides text views, and the
 * image in row mDecodeIndex becomes an on or off icon chosen from the shared "config" preferences.
 */
package com.melneren.dtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SettingAdapter extends SimpleAdapter {
	private static final String TAG = "SettingAdapter";
	private LayoutInflater mInflater;
	private String[] mFrom;
	private int[] mTo;
	private int mResource;
	private SimpleAdapter.ViewBinder mViewBinder;
	private List<? extends Map<String, ?>> mData;
	public static final String ITEM_SETTING_ICON = "setting_icon";
	public static final String ITEM_SETTING_NAME = "setting_name";

	/**
	 * mMode 0 shows text labels and any other value hides them; mSelected -1 highlights no row.
	 */
	private int mDecodeIndex = 1;
	private boolean mIsDecode = false;
	private int mMode = 0;
	private int mSelected = -1;
	Context mContext;

	/**
	 * The arguments are kept locally for the custom bind path; from must be at least as long as
	 * to, because bindView indexes from by the positions of to.
	 */
	public SettingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Fills one row from the map at position; a null map leaves the row's views as they were.
	 */
	private void bindView(int position, View view) {
		final Map<?, ?> dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}
		final SimpleAdapter.ViewBinder binder = mViewBinder;
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		// The background is set on every bind because a reused row would otherwise keep the
		// previous row's color.
		if (mSelected == position) {
			view.setBackgroundResource(R.color.blue);
		} else {
			view.setBackgroundResource(R.color.transparent);
		}
		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// A missing value becomes an empty string so a text view is cleared rather than
				// keeping reused text.
				String text = data == null ? "" : data.toString();

				if (text == null) {
					text = "";
				}
				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}
				if (!bound) {
					if (v instanceof LinearLayout) {
						v.setBackgroundColor(Color.TRANSPARENT);
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
						if (mMode == 0) {
							v.setVisibility(View.VISIBLE);
						} else {
							v.setVisibility(View.GONE);
						}
					} else if (v instanceof ImageView) {
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else if (data instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) data);
						}

						// Only the decode row's icon is replaced: on when share_index_decode
						// equals 10, which is also the default for an absent key, and off for any
						// other stored value.
						SharedPreferences settings = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
						mIsDecode = settings.getBoolean("share_hard_decode", false);

						int indexDecode = settings.getInt("share_index_decode", 10);
						Log.d(TAG, "====indexDecode==" + indexDecode + "," + mDecodeIndex + "," + position);
						if (mDecodeIndex == position) {
							if (indexDecode == 10) {
								setViewImage((ImageView) v, R.drawable.setting_decode_on);
							} else {
								setViewImage((ImageView) v, R.drawable.setting_decode_off);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Target views are looked up by id for new and reused rows alike, and the array is stored as
	 * the tag that bindView reads back.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View[] holder = new View[mTo.length];

		Log.d(TAG, "==mData=" + mData + "=mFrom=" + mFrom + "==mTo==" + mTo);

		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
			for (int i = 0; i < holder.length; i++) {
				holder[i] = convertView.findViewById(mTo[i]);
			}

		} else {
			for (int i = 0; i < holder.length; i++) {
				holder[i] = convertView.findViewById(mTo[i]);
			}
		}
		Log.d(TAG, "===holder====" + holder);
		convertView.setTag(holder);
		bindView(position, convertView);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	/**
	 * Sets the row whose icon follows the saved decode setting.
	 */
	public void setDecode(int index, Boolean decode) {
		this.mDecodeIndex = index;
		mIsDecode = decode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Read on each bind, so rows already drawn change only when they are rebound.
	 */
	public void setSelected(int index) {
		mSelected = index;
	}

	/**
	 * Treats the value as a drawable resource id and sets it directly.
	 */
	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Bitmap bm) {
		v.setImageBitmap(bm);
	}
}
