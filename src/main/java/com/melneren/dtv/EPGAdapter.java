/*
 * Shows programme-guide rows with time, title and description taken from maps keyed by
 * ITEM_EPG_TIME, ITEM_EPG_CONTENT and ITEM_EPG_DESC. getView inflates epg_item itself, keeps the
 * row's views in a ViewHolder tag, and expands only the row at mSelected, which setSelected sets.
 * bindView and createViewFromResource form a separate generic binding path driven by the from and
 * to arrays and a View[] tag.
 */
package com.melneren.dtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class EPGAdapter extends SimpleAdapter {
	private static final String TAG = "EPGAdapter";
	public static final String ITEM_EPG_TIME = "epg_time";
	public static final String ITEM_EPG_CONTENT = "epg_content";
	public static final String ITEM_EPG_DESC = "epg_description";

	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private int mSelected = -1;
	private ViewBinder mViewBinder;

	public EPGAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each target view gets the value under its matching from key, with null turned into an empty
	 * string. A LinearLayout target is only made transparent, and any view that is not a
	 * LinearLayout, TextView or ImageView throws IllegalStateException. The selected row gets the
	 * highlight background.
	 */
	private void bindView(int position, View view) {
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder;
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		if (mSelected == position) {
			view.setBackgroundResource(R.drawable.channel_item_selected);
		}

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object value = dataSet.get(from[i]);
				String text = value == null ? "" : value.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, value, text);
				}

				if (!bound) {
					if (v instanceof LinearLayout) {
						v.setBackgroundColor(Color.TRANSPARENT);
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						if (value instanceof Integer) {
							setViewImage((ImageView) v, (Integer) value);
						} else if (value instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) value);
						}
					} else {
						throw new IllegalStateException(view.toString());
					}
				}
			}
		}
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View v;
		// A new row is inflated and its target views are cached in a View[] tag; a recycled row
		// keeps its cached views.
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);

			final int count = mTo.length;
			final int[] to = mTo;
			final View[] views = new View[count];

			for (int i = 0; i < count; i++) {
				views[i] = v.findViewById(to[i]);
			}
			v.setTag(views);
		} else {
			v = convertView;
		}

		bindView(position, v);

		return v;
	}

	public int getSelected() {
		return mSelected;
	}

	/**
	 * Recycles convertView through its ViewHolder tag, but still looks up the four views on every
	 * call. Time and title must be present, since toString is called on them; a missing
	 * description shows as empty text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			// With a null parent, the layout params on the row's root in the XML are not applied.
			cell = mInflater.inflate(R.layout.epg_item, null);
			cell.setTag(holder);
		} else {
			holder = (ViewHolder) cell.getTag();
		}

		holder.layoutItem = (LinearLayout) cell.findViewById(R.id.layout_epg_item_top);
		holder.textTime = (TextView) cell.findViewById(R.id.text_epg_time);
		holder.textName = (TextView) cell.findViewById(R.id.text_epg_name);
		holder.textDesc = (TextView) cell.findViewById(R.id.text_epg_desc);

		holder.textTime.setText(mData.get(position).get(ITEM_EPG_TIME).toString());
		holder.textName.setText(mData.get(position).get(ITEM_EPG_CONTENT).toString());
		if (mData.get(position).get(ITEM_EPG_DESC) != null) {
			holder.textDesc.setText(mData.get(position).get(ITEM_EPG_DESC).toString());
		} else {
			holder.textDesc.setText("");
		}

		// Both branches reset every state a recycled row may carry. The selected row is
		// highlighted, its title is selected and its description shown. Other rows get a
		// transparent background and a hidden description.
		if (position == mSelected) {
			holder.layoutItem.setBackgroundResource(R.drawable.epg_item_selected);
			holder.textName.setSelected(true);
			holder.textDesc.setVisibility(View.VISIBLE);
		} else {
			holder.layoutItem.setBackgroundResource(R.color.transparent);
			holder.textName.setSelected(false);
			holder.textDesc.setVisibility(View.GONE);
		}

		return cell;
	}

	public void setSelected(int position) {
		mSelected = position;
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Bitmap value) {
		v.setImageBitmap(value);
	}

	public class ViewHolder {
		public LinearLayout layoutItem;
		public TextView textTime;
		public TextView textName;
		public TextView textDesc;
	}
}
