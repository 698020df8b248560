/*
 * Adapts a list of maps to rows built from one layout resource, as SimpleAdapter does but with its
 * own binding. createViewFromResource inflates a row, looks up the view for each id in to, and
 * stores that array as the row's tag. bindView reads the array back and fills each view from the
 * map value under the matching from key. Text views get the value's string form; image views
 * always take the freq_item value, as a drawable id or a Bitmap.
 */
package com.melneren.dtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FreqAdapter extends SimpleAdapter {
	private static final String TAG = "FreqAdapter";
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private ViewBinder mViewBinder;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private int mSelected = 0;

	/**
	 * Map keys. Of these, only ITEM_FREQ_ITEM is read here, as the image source for every
	 * ImageView in a row.
	 */
	public static final String ITEM_FREQ_ITEM = "freq_item";
	public static final String ITEM_FREQ_LIST = "freq_list";
	public static final String ITEM_FREQ_INDEX = "freq_index";
	public static final String ITEM_FREQ_SELECTION = "freq_selection";

	public FreqAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	public void setSelected(int selected) {
		this.mSelected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		// The holder array has one slot per id in mTo, in the same order, so holder[i] pairs with
		// from[i] in bindView.
		View[] holder = null;
		int count = 0;
		int[] to = null;

		if (convertView == null) {
			to = mTo;
			count = to.length;
			Log.d(TAG, "====count==" + count);
			holder = new View[count];
			for(int i = 0; i < count; i++) {
				holder[i] = v.findViewById(to[i]);
			}
		} 
		// a recycled view is never reused; a fresh one is inflated instead
		if (holder == null) {
			v = mInflater.inflate(resource, parent, false);
			to = mTo;
			count = to.length;
			Log.d(TAG, "====count==" + count);
			holder = new View[count];
		}
		for (int i = 0; i < count; i++)
			holder[i] = v.findViewById(to[i]);
		// bindView reads the views back from this tag.
		v.setTag(holder);
		
		Log.d(TAG, "=====position==" + position);
		bindView(position, v);
		
		return v;
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Bitmap bmp) {
		v.setImageBitmap(bmp);
	}

	private void bindView(int position, View view) {
		Map<String, ?> dataMap = mData.get(position);
		Log.d(TAG, "===position===" + position+ "=="+mData.get(position).get(ITEM_FREQ_ITEM));
		if (dataMap == null) {
			return;
		}

		// mViewBinder is private and is not assigned in this class, so binder is null and the
		// default binding below applies.
		final ViewBinder binder = mViewBinder;
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		Log.d(TAG, "=======count==" + count);
		final View[] holder = (View[]) view.getTag();
		Log.d(TAG, "==holder==" + holder);
		for (int i = 0; i < count && (holder != null); i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = dataMap.get(from[i]);
				
				// A missing value binds as an empty string.
				String text = data == null ? "" : data.toString();
				Log.d(TAG, "==========text==" + text);
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				if (!bound) {
					if (v instanceof TextView) {
						setViewText((TextView) v, text);
						Log.d(TAG, "=======setViewText==" + text);
					} else if (v instanceof ImageView) {
						// The image comes from ITEM_FREQ_ITEM, not from from[i], so every
						// ImageView in a row shows the same value. Values of any other type leave
						// the image untouched.
						if (dataMap.get(ITEM_FREQ_ITEM) instanceof Integer) {
							setViewImage((ImageView) v, (Integer) dataMap
									.get(ITEM_FREQ_ITEM));
						} else if (dataMap.get(ITEM_FREQ_ITEM) instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) dataMap
									.get(ITEM_FREQ_ITEM));
						}
					} else {
						// A view that is neither a TextView nor an ImageView ends binding for the
						// whole row, so later views in it stay unfilled.
						return;
					}
				}
			}
		}
	}
}
