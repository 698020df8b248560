/*
 * Builds channel list rows from one map per row. getView inflates channel_item and fills in the
 * name, the icon resource and the favourite marker, and it gives the row at mSelected the selected
 * background. bindView and createViewFromResource keep child views in a View[] tag and bind each
 * "from" key to the view at the same index in "to".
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChannelAdapter extends SimpleAdapter 
{
	private static final String TAG = "ChannelAdapter";
	/**
	 * Row map keys. getView reads channel_name, channel_icon and channel_fav by string literals
	 * equal to these values.
	 */
	public static final String ITEM_CHANNEL_ICON = "channel_icon";
	public static final String ITEM_CHANNEL_NAME = "channel_name";
	public static final String ITEM_CHANNEL_NO   = "channel_no";
	public static final String ITEM_CHANNEL_FAV  = "channel_fav";
	public static final String ITEM_CHANNEL_HD   = "channel_hd";
	public static final String ITEM_CHANNEL_INDEX= "channel_index";
	
	private List<? extends Map<String, ?>> mData;	
	private int mResource;	
	/**
	 * -1 highlights no row, since positions start at 0.
	 */
	private int mSelected = -1;	
	private String[] mFrom;	
	private int[] mTo;	
	private LayoutInflater mInflater;
	private ViewBinder mViewBinder;
	
	public ChannelAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
	}

	/**
	 * For each index i, it binds the value under from[i] to the child view cached at holder[i]. A
	 * ViewBinder gets the first chance. Otherwise LinearLayouts get a transparent background,
	 * TextViews get the text, ImageViews get an Integer resource or a Bitmap, and any other view
	 * type throws IllegalStateException.
	 */
	private void bindView(int position, View view) 
	{
		final Map dataSet = mData.get(position);
		if (dataSet == null) 
		{
			return;
		}

		final ViewBinder binder = mViewBinder;
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;
		
		if(mSelected == position)
			view.setBackgroundResource(R.drawable.channel_item_selected);
		
		for (int i = 0; i < count; i++) 
		{
			final View v = holder[i];
			if (v == null) 
			{
				continue;
			}
			final Object data = dataSet.get(from[i]);
			// A missing value binds as the empty string.
			String text = data == null ? "" : data.toString();
			if (text == null) 
			{
				text = "";
			}
			boolean bound = false;
			if (binder != null) 
			{
				bound = binder.setViewValue(v, data, text);
			}
			if (!bound) 
			{
				if (v instanceof LinearLayout) 
				{
					v.setBackgroundColor(Color.TRANSPARENT);
				} 
				else if (v instanceof TextView) 
				{
					setViewText((TextView) v, text);
				} 
				else if (v instanceof ImageView) 
				{
					if (data instanceof Integer) 
					{
						setViewImage((ImageView) v, (Integer) data);
					} 
					else if (data instanceof Bitmap) 
					{
						setViewImage((ImageView) v, (Bitmap) data);
					} 
				} 
				else 
				{
					throw new IllegalStateException(text.toString());
				}
			}
		}
	}

	/**
	 * Looks child views up only when it inflates a new row. Recycled rows reuse the View[] already
	 * stored in the tag.
	 */
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) 
	{
		View v = convertView;
		if (convertView == null) 
		{
			v = mInflater.inflate(resource, parent, false);
			final int[] to = mTo;
			final int count = to.length;
			final View[] holder = new View[count];
			for (int i = 0; i < count; i++) 
			{
				holder[i] = v.findViewById(to[i]);
			}
			v.setTag(holder);
		}

		bindView(position, v);
		return v;
	}

	public int getSelected(){
		return mSelected;
	}

	public class ViewHolder
	{
		public RelativeLayout   layoutItem;
		public ImageView        imageIcon;
		public ImageView        imageFav;
		public ImageView        imageHD;
		public TextView         textName;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if(convertView == null) 
		{
			holder = new ViewHolder();
			convertView=mInflater.inflate(R.layout.channel_item, null);        	
			convertView.setTag(holder);
		}    
		else 
		{    
			holder=(ViewHolder)convertView.getTag();    
		}   
	    holder.layoutItem = (RelativeLayout) convertView.findViewById(R.id.layout_channel_item);
		holder.imageIcon = (ImageView) convertView.findViewById(R.id.image_channelImage);
		holder.textName  = (TextView) convertView.findViewById(R.id.text_channelname);
		holder.imageFav  = (ImageView) convertView.findViewById(R.id.image_favorite);
		// Both branches set a background, because a recycled row may still show the previous row's
		// highlight.
		if(position == mSelected)
			holder.layoutItem.setBackgroundResource(R.drawable.channel_item_selected);
		else
			holder.layoutItem.setBackgroundResource(R.drawable.channel_item_default);	
		holder.textName.setText(mData.get(position).get("channel_name").toString());
		// channel_icon must be an Integer resource id, and a null value throws
		// NullPointerException on unboxing. The same holds for channel_fav below.
		holder.imageIcon.setBackgroundResource((Integer)mData.get(position).get("channel_icon"));
		// INVISIBLE keeps the marker's space, so the row layout does not shift between favourite
		// and non-favourite rows.
		if((Integer)mData.get(position).get("channel_fav") != 0)
			holder.imageFav.setVisibility(View.VISIBLE);
		else            
			holder.imageFav.setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Only stores the index. Rows show the change the next time getView runs for them.
	 */
	public void setSelected(int index)
	{
		mSelected = index;
	}
        
	/**
	 * Overloads used by bindView for Bitmap values and Integer resource ids.
	 */
	public void setViewImage(ImageView v, Bitmap bitmap) 
        {
		v.setImageBitmap(bitmap);
	}

	public void setViewImage(ImageView v, int value) 
        {
		v.setImageResource(value);
	}
}
