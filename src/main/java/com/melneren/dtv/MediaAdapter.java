/*
 * Builds media list rows. Each getView inflates a fresh media_item layout and shows the Bitmap
 * stored under media_icon, or a default drawable when there is none. It then fills in the name,
 * date and duration. The delete area carries the item's name as its tag; a tap broadcasts
 * MainActivity.ACTION_MEDIA_DELETE with that name as the media_name extra, leaving the deletion to
 * whatever receives it. A selected index is kept for callers through getSelected and setSelected.
 */
package com.melneren.dtv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MediaAdapter extends SimpleAdapter {

	private static final String TAG = "MeidaAdapter";
	private List<? extends Map<String, ?>> mData;
	private Context mContext;
	private int mResource;
	private int[] mTo;
	private String[] mFrom;
	private ViewBinder mViewBinder;
	private LayoutInflater mInflater;
	/**
	 * -1 means that no row is selected.
	 */
	private int mSelected = -1;
	
	public MediaAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		
		this.mContext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		this.mSelected = selected;
	}

	/**
	 * Keys that getView uses to read each row map.
	 */
	public static final String ITEM_MEDIA_PATH = "media_path";
	public static final String ITEM_MEDIA_NAME = "media_name";
	public static final String ITEM_MEDIA_DURATION = "media_duration";
	public static final String ITEM_MEDIA_DATE = "media_date";
	public static final String ITEM_MEDIA_ICON = "media_icon";
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.media_item, null);
		convertView.setTag(parent);
		
		holder.layoutItem = (RelativeLayout) convertView
				.findViewById(R.id.layout_media_item);
		holder.imageIcon = (ImageView) convertView
				.findViewById(R.id.image_media);
		holder.textName = (TextView) convertView
				.findViewById(R.id.text_media_name);
		holder.textDuration = (TextView) convertView
				.findViewById(R.id.text_media_duration);
		holder.textDate = (TextView) convertView
				.findViewById(R.id.text_media_time);
		holder.imagePlay = (ImageView) convertView
				.findViewById(R.id.image_media_play);
		holder.layoutDelete = (RelativeLayout) convertView
				.findViewById(R.id.layout_media_delete);
		holder.imageDelete = (ImageView) convertView
				.findViewById(R.id.image_media_delete);
		
		// The icon value must be a Bitmap or null; any other type fails this cast.
		Bitmap bmp = (Bitmap) mData.get(position).get(ITEM_MEDIA_ICON);
		if (bmp == null) {
			holder.imageIcon.setImageResource(R.drawable.media_image_default);
		} else {
			holder.imageIcon.setImageBitmap(bmp);
		}
		// Name, date and duration must all be present, because toString on a missing value throws.
		holder.textName.setText(mData.get(position).get(ITEM_MEDIA_NAME).toString());
		holder.textDate.setText(mData.get(position).get(ITEM_MEDIA_DATE).toString());
		holder.textDuration.setText(mData.get(position).get(ITEM_MEDIA_DURATION).toString());
		// The name rides on the view's tag so that the click listener reads it from the clicked
		// view rather than from a captured position.
		holder.layoutDelete.setTag(mData.get(position).get(ITEM_MEDIA_NAME).toString());
		holder.layoutDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "layoutDelete onClick tag=" + v.getTag());
				Intent intent = new Intent(MainActivity.ACTION_MEDIA_DELETE);
				intent.putExtra("media_name", v.getTag().toString());
				mContext.sendBroadcast(intent); 
			}
		});
		
		return convertView;
	}
	/**
	 * Groups the views of one row, and getView fills a new one on every call. Only imageIcon,
	 * textName, textDate, textDuration and layoutDelete receive data here.
	 */
	public class ViewHolder {  
		 public RelativeLayout layoutItem;
		 public ImageView imageIcon;  
		 /**资源名称**/  
		 public TextView textName;  
		 public TextView textDuration;  
		 public TextView textDate;  
		 /**播放按钮**/  
		 public ImageView imagePlay; 
		 public RelativeLayout layoutDelete;
		 public ImageView imageDelete;
	}
}
