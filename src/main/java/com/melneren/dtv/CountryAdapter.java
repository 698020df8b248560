/*
 * Builds country rows for a list. getView inflates a row, caches the views named by the to array
 * in the row's tag, and binds them. Each of those views receives the row's ITEM_COUNTRY_NAME
 * value, whatever key the from array names.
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

public class CountryAdapter extends SimpleAdapter {
	private static final String TAG = "CountryAdapter";

	public static final String ITEM_COUNTRY_INDEX = "country_index";
	public static final String ITEM_COUNTRY_FLAG = "country_flag";
	public static final String ITEM_COUNTRY_NAME = "country_name";
	public static final String ITEM_COUNTRY_SELECTION = "country_selection";

	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private int mSelected = -1;
	private ViewBinder mViewBinder;

	public CountryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Walks the cached views in order. A TextView gets the name as text. An ImageView gets an
	 * image only when the value is an Integer resource id or a Bitmap. Any other view type ends
	 * the binding and leaves later views unset. A null row map or a missing tag binds nothing.
	 */
	private void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder;
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;
		final View[] holder = (View[]) view.getTag();

		for (int i = 0; i < count && holder != null; i++) {
			final View v = holder[i];
			Log.d(TAG, "=======view==" + v);
			if (v != null) {
				String str = "" + dataSet.get(ITEM_COUNTRY_NAME);
				if (str == null) {
					str = "";
				}

				boolean bound = false;
				if (binder != null) {
					// A ViewBinder, when set, is tried first; if it returns true, the default
					// binding is skipped.
					bound = binder.setViewValue(v, "" + dataSet.get(ITEM_COUNTRY_NAME), str);

					Log.d(TAG, "=======setViewValue==" + dataSet.get(ITEM_COUNTRY_NAME) + "===" + bound);
				}

				if (!bound) {
					if (v instanceof TextView) {
						setViewText((TextView) v, "" + dataSet.get(ITEM_COUNTRY_NAME));

						Log.d(TAG, "=======setViewText==" + dataSet.get(ITEM_COUNTRY_NAME));
					} else if (v instanceof ImageView) {
						if (dataSet.get(ITEM_COUNTRY_NAME) instanceof Integer) {
							setViewImage((ImageView) v, (Integer) dataSet.get(ITEM_COUNTRY_NAME));
						} else if (dataSet.get(ITEM_COUNTRY_NAME) instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) dataSet.get(ITEM_COUNTRY_NAME));
						}
					} else {
						return;
					}
				}
			}
		}
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		// a fresh row is inflated every time; convertView is not reused
		View v = mInflater.inflate(resource, parent, false);

		final int count = mTo.length;
		final int[] to = mTo;
		final View[] views = new View[count];

		for (int i = 0; i < count; i++) {
			views[i] = v.findViewById(to[i]);
		}
		// Views are stored in the order of the to array, which is the order bindView walks them.
		v.setTag(views);

		bindView(position, v);

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "=====position================" + position + "==convertView=" + convertView + "=parent="
				+ parent);

		return createViewFromResource(position, convertView, parent, mResource);
	}

	public void setSelected(int position) {
		mSelected = position;
	}

	/**
	 * These overloads put a resource id or a Bitmap straight onto the ImageView.
	 */
	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Bitmap value) {
		v.setImageBitmap(value);
	}
}
