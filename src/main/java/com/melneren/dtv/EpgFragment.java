/*
 * Shows a seven-day programme guide for the current channel. showEpgFragment labels the day
 * buttons from the device clock and checks the first one, which fires mCheckedListener. That
 * listener calls parseEPG with a day offset; parseEPG builds a time window from the DVB client's
 * UTC time and starts an asynchronous query of the event table. EPGQueryHandler fills the shared
 * mArrayEPG list with one map per named event, then posts MSG_EPG_UPDATED so that mUpdateUIHandler
 * refreshes the adapter. The fragment must be attached to a MainActivity, because every client
 * call goes through a cast of getActivity().
 */
package com.melneren.dtv;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EpgFragment extends Fragment {

	private static String TAG = "EpgFragment";
	//epg
	private LinearLayout mLayoutEPG;
	private TextView mTextEPGName;
	private TextView mTextEPGDate;
	private ListView mListEPG;
	
	private RadioButton mBtnDay1;
	private RadioButton mBtnDay2;
	private RadioButton mBtnDay3;
	private RadioButton mBtnDay4;
	private RadioButton mBtnDay5;
	private RadioButton mBtnDay6;
	private RadioButton mBtnDay7;
	private RadioGroup mRadioGroup;
	/**
	 * Rows shared by the query handler, which rewrites them, and mAdapterEPG, which displays them.
	 * Each map holds epg_time, epg_content and, when present, epg_description.
	 */
	private ArrayList<HashMap<String, Object>> mArrayEPG;
	private EPGAdapter mAdapterEPG;
	
	private final int MSG_EPG_UPDATED = 9;
	private final int TOKEN_FULL_EPG = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.epg, container, false);
		
		mLayoutEPG = (LinearLayout) v.findViewById(R.id.layout_epg);
		mTextEPGName = (TextView) v.findViewById(R.id.text_ch_name);
		mTextEPGDate = (TextView) v.findViewById(R.id.text_date);
		mListEPG = (ListView) v.findViewById(R.id.list_epg);
		
		mBtnDay1 = (RadioButton) v.findViewById(R.id.button_day1);
		mBtnDay2 = (RadioButton) v.findViewById(R.id.button_day2);
		mBtnDay3 = (RadioButton) v.findViewById(R.id.button_day3);
		mBtnDay4 = (RadioButton) v.findViewById(R.id.button_day4);
		mBtnDay5 = (RadioButton) v.findViewById(R.id.button_day5);
		mBtnDay6 = (RadioButton) v.findViewById(R.id.button_day6);
		mBtnDay7 = (RadioButton) v.findViewById(R.id.button_day7);
		
		
		
		mRadioGroup = (RadioGroup) v.findViewById(R.id.group_date);
		mRadioGroup.setOnCheckedChangeListener(mCheckedListener);
		
		mListEPG = (ListView) v.findViewById(R.id.list_epg);
		mListEPG.setOnItemClickListener(mEPGClickListener);
		mArrayEPG = new ArrayList<HashMap<String, Object>>();
		mAdapterEPG = new EPGAdapter(getActivity(),mArrayEPG,R.layout.epg_item,
				new String[] { "epg_time", "epg_content", "epg_description" },
				new int[] { R.id.text_epg_time, R.id.text_epg_name, R.id.text_epg_desc });
		mListEPG.setAdapter(mAdapterEPG);
		
		// The panel stays hidden until showEpgFragment makes it visible.
		mLayoutEPG.setVisibility(View.GONE);
		return v;
	}
	
	/**
	 * Maps the checked button to a day offset from 0 to 6. clearCheck in hideEpgFragment reports
	 * id -1, which matches no button, so no query starts then.
	 */
	RadioGroup.OnCheckedChangeListener mCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == mBtnDay1.getId()) {
				parseEPG(0);
			} else if (checkedId == mBtnDay2.getId()) {
				parseEPG(1);
			} else if (checkedId == mBtnDay3.getId()) {
				parseEPG(2);
			} else if (checkedId == mBtnDay4.getId()) {
				parseEPG(3);
			} else if (checkedId == mBtnDay5.getId()) {
				parseEPG(4);
			} else if (checkedId == mBtnDay6.getId()) {
				parseEPG(5);
			} else if (checkedId == mBtnDay7.getId()) {
				parseEPG(6);
			} 
		}
	};
	
	private AdapterView.OnItemClickListener mEPGClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Stores the tapped row and invalidates the list so that every row is redrawn with the
			// new selection.
			mAdapterEPG.setSelected(position);
			mAdapterEPG.notifyDataSetInvalidated();
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private EPGQueryHandler mEPGQueryHandler = null;
	
	/*
	 * epg 
	 */
	Handler mUpdateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler binds to the looper of the thread that constructs the fragment, so the
            // adapter refresh runs there and not on the query's worker thread.
            switch (msg.what) {
                case MSG_EPG_UPDATED: {
                	mAdapterEPG.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    };
	
	/**
	 * Resets the guide to today each time it opens. It sets the header date, labels the seven day
	 * buttons starting from the device's current day, shows the current channel's name and slides
	 * the panel in.
	 */
	public void showEpgFragment(){
		((MainActivity) getActivity()).mDVBClient.epg_get_utc_time();
		Date date = new Date(System.currentTimeMillis());
		Date date2 = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Log.e("时间", formatter.format(date) + ",,,,,,,,date2,,,"+
				formatter.format(date2) + ",,,,,,"+((MainActivity) getActivity()).mDVBClient.epg_get_utc_time());
		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-EE");
		String now_date = sdf.format(date);
		Log.d(TAG, "date=" + now_date);
		
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		mTextEPGDate.setText(sdf_date.format(date));
		// The EE pattern gives the short weekday name in the default locale. Each step adds one to
		// DAY_OF_MONTH, and the lenient Calendar rolls past the end of the month, so the 31st plus
		// one becomes the 1st of the next month.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(date);
		SimpleDateFormat sdf_day = new SimpleDateFormat("EE");
		String day = sdf_day.format(mCalendar.getTime());
		mBtnDay1.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay2.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay3.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay4.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay5.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay6.setText(day.toUpperCase());

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + 1);
		day = sdf_day.format(mCalendar.getTime());
		mBtnDay7.setText(day.toUpperCase());
		
		// Checking the first day fires mCheckedListener and so loads today's events. It only
		// counts as a change if the button was not already checked; hideEpgFragment clears the
		// group so that the next show reloads.
		mBtnDay1.setChecked(true);
		int channelNumber = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();
		mTextEPGName.setText(((MainActivity) getActivity()).mDVBClient.getChannelName(channelNumber));
		
		mLayoutEPG.setVisibility(View.VISIBLE);
		mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));   
	}
	
	//把int型的UTC时间转化成date格式
	private Date formate_event_time(int n) {
	    // The cast to long happens before the multiply, because seconds near 1,700,000,000 times
	    // 1000 would overflow an int.
	    Date date = new Date((long)n*1000);
	    return date;
	}
	
	/**
	 * Builds the window [start, end] in seconds. For today it runs from the client's current UTC
	 * time to the next local midnight; for other days it runs from midnight to midnight. Example:
	 * at 14:30 on the 10th, offset 0 gives 14:30 on the 10th to 00:00 on the 11th, and offset 2
	 * gives 00:00 on the 12th to 00:00 on the 13th.
	 */
	private void parseEPG(int day_offset){
		// With no channels there is nothing to look up, so the list keeps its previous rows.
		if (((MainActivity) getActivity()).mDVBClient.getChannelSize() <= 0) {
			return;
		}
		int channelNumber = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();
		Bundle bundle = ((MainActivity) getActivity()).mDVBClient.get_channel_info(channelNumber);
		// The service id and transport stream id select this channel's rows in the event table.
		int serviceId = bundle.getInt("ServiceId");
		int ts_id=bundle.getInt("ts_id");
		
		int time1 = ((MainActivity) getActivity()).mDVBClient.epg_get_utc_time();	
		Log.d(TAG, "time1=" + time1);
		Calendar calendar = Calendar.getInstance();
		// Calendar works in local time, so the midnights set below are local midnights around the
		// client's clock reading.
		calendar.setTimeInMillis((long)time1*1000);
		if (day_offset != 0) {
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.get(Calendar.DAY_OF_MONTH) + day_offset);
			// 设置时间为零点
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		
		int start = (int) (calendar.getTime().getTime() / 1000);
		
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.get(Calendar.DAY_OF_MONTH) + 1);
		
		if (day_offset == 0) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		
		int end = (int) (calendar.getTime().getTime() / 1000);
		
		// Created once, on first use, and reused for every day switch.
		if (mEPGQueryHandler == null) {
			mEPGQueryHandler = new EPGQueryHandler(
					getActivity().getContentResolver());
		}
		
		Uri uri = DVBClient.TABLE_EVENT;
		// The filter keeps every event that overlaps the window, not only those starting inside
		// it: an event that began before start but ends after it still appears. Rows come back
		// ordered by start time.
		mEPGQueryHandler.startQuery(TOKEN_FULL_EPG, null, uri, null,
				"db_srv_id" + "=" + serviceId
						+" and " + "db_ts_id" + "="+ts_id
						+" and " + 	"end" + ">=" + start
						+" and " + 	"start" + "<=" + end, null, "start"
						+ " ASC");
	}
	
	/**
	 * Formats a pair of second timestamps as "HH:mm--HH:mm" in the default time zone; for example,
	 * 14:00 and 15:30 give "14:00--15:30".
	 */
	private String refresh_event_time(int start,int end){
	    Date date,date2;
	    date=formate_event_time(start);
	    date2=formate_event_time(end);
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    String time=sdf.format(date);
	    String time2=sdf.format(date2);
		return time+"--"+time2;
	}
	/**
	 * The group is cleared so that the next showEpgFragment's setChecked on the first day counts
	 * as a change and reloads the events.
	 */
	public void hideEpgFragment(){
		mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), R.anim.left_out));   
		mLayoutEPG.setVisibility(View.GONE);
		mRadioGroup.clearCheck();
	}
	
	/**
	 * onQueryComplete is delivered on the thread that created this handler, which is the thread
	 * calling parseEPG from the radio group listener.
	 */
	private class EPGQueryHandler extends AsyncQueryHandler {
		
		public EPGQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			if (token == TOKEN_FULL_EPG) {
				// The list is cleared before the null check, so a null cursor still empties the
				// guide, and the message redraws it empty.
				mArrayEPG.clear();
				if (cursor == null){
					mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
					return;
				}
				if (cursor.getCount() == 0) {
					Log.d(TAG, "===========EPG getCount() == 0 ");
				} else {
					if (cursor.moveToFirst()) {
						do {
							int start_tmp = cursor
									.getInt(cursor.getColumnIndex("start"));
							int end_tmp = cursor
									.getInt(cursor.getColumnIndex("end"));
							String name_tmp = cursor.getString(cursor
									.getColumnIndex("name"));
							String content_tmp = cursor.getString(cursor
									.getColumnIndex("ext_descr"));
							// Events without a name are skipped. A null description leaves the key
							// out of the map.
							if (name_tmp != null) {
								HashMap<String, Object> map_tmp = new HashMap<String, Object>();
								map_tmp.put("epg_time",
										refresh_event_time(start_tmp, end_tmp));
								map_tmp.put("epg_content", name_tmp);
								if (content_tmp != null) {
									map_tmp.put("epg_description", content_tmp);
								} 
								mArrayEPG.add(map_tmp);
								SystemClock.sleep(10);
							}
						} while (cursor.moveToNext());
					}
				}

				cursor.close();
				mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
			}
		}
		
	}
}
