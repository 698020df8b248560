/*
 * Drives a channel-scan settings screen: the user picks a country and a start frequency from lists
 * that temporarily replace their summary widgets, then starts or stops a transponder scan through
 * the hosting MainActivity's DVB client. One page state, mPageID, records which panel is open and
 * gates every show and hide call, so each hide method does nothing unless its own panel is
 * current. Choices are saved in the private "config" preferences, and the frequency list is
 * derived from the selected country by getFreqList. The activity reports scan results back through
 * UpdateScanProgress, UpdateScanChannelNum and ScanFinished.
 */
package com.melneren.dtv;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ScanFragment extends Fragment {
	private static String TAG = "ScanFragment";
	private View mView;
	private LinearLayout mLayoutCountry;
	private TextView mTextCountry;
	private ListView mListCountry;
	private ArrayList<HashMap<String, Object>> mArrayCountry;
	private CountryAdapter mAdapterCountry;
	private ArrayList<HashMap<String, Object>> mArrayFreq;
	private ArrayList<HashMap<String, Object>> mFreqList;
	private ListView mListFreq;
	private FreqAdapter mAdapterFreq;
	private TextView mTextScanState;
	private TextView mTextChNum;
	private TextView mTextScanFreq;
	private ProgressBar mProgressBar;
	private Button mBtnFreq;
	private Button mBtnScan;

	/**
	 * Page codes held in mPageID; PAGE_NULL means no picker or scan panel is open.
	 */
	private final int PAGE_NULL = 255;
	private final int PAGE_SCAN_COUNTRIES = 3;
	private final int PAGE_SCAN_FREQS = 4;
	private final int PAGE_SCAN_START = 5;
	/**
	 * SHARE_COUNTRY stores a position in the country list and SHARE_FREQ a position in that
	 * country's frequency list, both in the preferences file SHARE_FILE.
	 */
	private final String SHARE_COUNTRY = "share_country";
	private final String SHARE_FILE = "config";
	private final String SHARE_FREQ = "share_freq";

	/**
	 * One handler serves the country row, frequency button and scan button, dispatched by view id;
	 * the null checks skip any target that onCreateView has not yet found.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((mLayoutCountry != null) && (v.getId() == mLayoutCountry.getId())) {
				// Opening the country list first closes the frequency list so only one picker is
				// visible at a time.
				if (mPageID == PAGE_SCAN_FREQS) {
					hideFreqList();
				}
				initCountryList(mView);
			} else if ((mBtnFreq != null) && (v.getId() == mBtnFreq.getId())) {
				if (mPageID == PAGE_SCAN_COUNTRIES) {
					hideCountryList();
				}
				initFreqList(mView);
			} else if ((mBtnScan != null) && (v.getId() == mBtnScan.getId())) {
				// Both hides can be called together because each returns early unless its own page
				// is open.
				if ((mPageID == PAGE_SCAN_COUNTRIES) || (mPageID == PAGE_SCAN_FREQS)) {
					hideCountryList();
					hideFreqList();
				}
				// The scan button toggles: with no scan running it starts one, otherwise it stops
				// the running scan.
				if (mPageID != PAGE_SCAN_START) {
					initStartFreq(mView);
					((MainActivity) getActivity()).stopPlay();

					SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
					// The scan runs from the saved start entry to the last entry of the country's
					// list; with saved index 2 in a five-entry list it covers entries 2 through 4.
					// The saved index must lie inside the current list or the get call throws.
					int freqlistIndex = share.getInt(SHARE_FREQ, 0);
					ArrayList<HashMap<String, Object>> list = getFreqList();
					int startfreq = (Integer) list.get(freqlistIndex).get("freq_item");
					int stopfreq = (Integer) list.get(list.size() - 1).get("freq_item");
					((MainActivity) getActivity()).mDVBClient.scan_transponder(startfreq, stopfreq, 0, 0);
				} else {
					hideStartFreq();
					((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
					mPageID = PAGE_NULL;
				}
			}
		}
	};
	/**
	 * Choosing a country updates the label and the DVB client, then resets the saved frequency to
	 * index 0 because the old index belonged to another country's list.
	 */
	private AdapterView.OnItemClickListener mCountryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			hideCountryList();

			mTextCountry.setText(mArrayCountry.get(position).get("country_name").toString());
			((MainActivity) getActivity()).mDVBClient.setCountryIndex(position);

			SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
			// getFreqList reads the country index set on the client just above, so this shows the
			// first frequency of the newly chosen country; the order of these calls matters.
			mBtnFreq.setText(getFreqList().get(0).get("freq_item").toString());
			SharedPreferences.Editor editor = share.edit();
			editor.putInt(SHARE_FREQ, 0);
			editor.putInt(SHARE_COUNTRY, position);
			editor.commit();
		}
	};

	/**
	 * Choosing a frequency only saves its position; the scan reads it back when it is started.
	 */
	private AdapterView.OnItemClickListener mFreqClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			hideFreqList();
			mBtnFreq.setText(mArrayFreq.get(position).get("freq_item").toString());

			SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			editor.putInt(SHARE_FREQ, position);
			editor.commit();
		}
	};

	/**
	 * Cache key for mFreqList: the country_index whose frequency list is held, or -1 before the
	 * first lookup.
	 */
	private int mFreqIndex = -1;
	private int mPageID = PAGE_NULL;

	/**
	 * Maps the DVB client's country position to that country's country_index, then returns the
	 * asset entry whose freq_index equals it, reusing mFreqList while the key is unchanged. For a
	 * country at position 3 whose country_index is 7, the first call searches for freq_index 7 and
	 * later calls return the cached list directly.
	 */
	private ArrayList<HashMap<String, Object>> getFreqList() {
		ArrayList<HashMap<String, Object>> list = null;
		int countryIndex = ((MainActivity) getActivity()).mDVBClient.getCountryIndex();
		int index = (Integer) ((MainActivity) getActivity()).mAssetsUtil.getCountryList().get(
				countryIndex).get("country_index");

		Log.d(TAG, "countryIndex=" + countryIndex + ",index=" + index + ",mFreqIndex=" + mFreqIndex);
		if (index == mFreqIndex) {
			list = mFreqList;
		} else {
			Iterator<HashMap<String, Object>> it = ((MainActivity) getActivity()).mAssetsUtil
					.getFreqList().iterator();
			// Every entry is checked and the last match wins; with no match, mFreqList and
			// mFreqIndex keep their previous values.
			while (it.hasNext()) {
				HashMap<String, Object> item = it.next();
				int freqIndex = (Integer) item.get("freq_index");
				if (index == freqIndex) {
					mFreqIndex = index;
					mFreqList = (ArrayList<HashMap<String, Object>>) item.get("freq_list");
				}
			}
			list = mFreqList;
		}
		return list;
	}

	/**
	 * Shows the country list in place of the country row and highlights the saved country; it also
	 * pushes that saved index to the DVB client so later getFreqList calls follow it.
	 */
	private void initCountryList(View view) {

		mPageID = PAGE_SCAN_COUNTRIES;
		mListCountry = (ListView) view.findViewById(R.id.list_country);
		mLayoutCountry.setVisibility(View.INVISIBLE);
		mListCountry.setVisibility(View.VISIBLE);
		mListCountry.setOnItemClickListener(mCountryClickListener);
		mArrayCountry = ((MainActivity) getActivity()).mAssetsUtil.getCountryList();
		mAdapterCountry = new CountryAdapter(getActivity(), mArrayCountry, R.layout.country_item,
				new String[] { "country_name" }, new int[] { R.id.text_country });
		mListCountry.setAdapter(mAdapterCountry);
		SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		int countryIndex = share.getInt(SHARE_COUNTRY, 0);
		((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
		mAdapterCountry.setSelected(countryIndex);
		mAdapterCountry.notifyDataSetChanged();
	}

	/**
	 * Shows the current country's frequencies in place of the frequency button, with the saved
	 * start position highlighted.
	 */
	private void initFreqList(View view) {

		mPageID = PAGE_SCAN_FREQS;
		mListFreq = (ListView) view.findViewById(R.id.list_freq);
		mListFreq.setVisibility(View.VISIBLE);
		mBtnFreq.setVisibility(View.INVISIBLE);
		mListFreq.setOnItemClickListener(mFreqClickListener);
		mArrayFreq = getFreqList();
		mAdapterFreq = new FreqAdapter(getActivity(), mArrayFreq, R.layout.freq_item,
				new String[] { "freq_item" }, new int[] { R.id.text_freq });
		mListFreq.setAdapter(mAdapterFreq);
		SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		int freqIndex = share.getInt(SHARE_FREQ, 0);
		mAdapterFreq.setSelected(freqIndex);
		mAdapterFreq.notifyDataSetChanged();
	}

	/**
	 * Switches to the scanning page: clears the progress widgets, restores the summary widgets if
	 * a picker list was ever created, and disables the country row and frequency button so the
	 * choice cannot change during a scan.
	 */
	private void initStartFreq(View view) {

		mPageID = PAGE_SCAN_START;
		mBtnScan.setText(getResources().getString(R.string.scan_stop));

		mTextChNum = (TextView) view.findViewById(R.id.text_scan_number);
		mTextChNum.setText("");
		mTextScanState = (TextView) view.findViewById(R.id.text_scan_state);
		mTextScanState.setText(getResources().getString(R.string.scan_state_start));
		mTextScanFreq = (TextView) view.findViewById(R.id.text_scan_freq);
		mTextScanFreq.setText("");
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_scan);
		// The range 0 to 100 matches the upper bound checked in UpdateScanProgress.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mTextChNum.setVisibility(View.VISIBLE);
		mTextScanState.setVisibility(View.VISIBLE);
		mTextScanFreq.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		if (mListCountry != null) {
			mListCountry.setVisibility(View.GONE);
			mLayoutCountry.setVisibility(View.VISIBLE);
		}
		if (mListFreq != null) {
			mListFreq.setVisibility(View.GONE);
			mBtnFreq.setVisibility(View.VISIBLE);
		}
		mLayoutCountry.setClickable(false);
		mBtnFreq.setClickable(false);
	}

	/**
	 * Unlike hideStartFreq, this leaves the channel count, state text and progress bar visible so
	 * the result stays on screen, while still re-enabling the pickers.
	 */
	public void ScanFinished() {
		mTextScanFreq.setVisibility(View.INVISIBLE);
		mTextScanState.setText(getResources().getString(R.string.scan_state_finish));
		mBtnScan.setText(getResources().getString(R.string.scan_start));
		((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
		mPageID = PAGE_NULL;
		mLayoutCountry.setClickable(true);
		mBtnFreq.setClickable(true);
	}

	public void UpdateScanChannelNum(int channelNum) {
		// mTextChNum is found in initStartFreq, so this expects a scan to have been started first.
		String str = String.format(getResources().getString(R.string.scan_channel), channelNum);
		mTextChNum.setText(str);
	}

	public void UpdateScanProgress(int pre, String freq) {
		if (mProgressBar != null) {
			// Values above 100 are ignored, matching the bar maximum; the null checks cover calls
			// made before any scan page was built.
			if (pre <= 100) {
				mProgressBar.setProgress(pre);
				if (mTextScanFreq != null) {
					mTextScanFreq.setText(freq);
				}
			}
		}
	}

	/**
	 * Each hide method returns early unless its own page is current, then resets mPageID to
	 * PAGE_NULL.
	 */
	public void hideCountryList() {
		if (mPageID != PAGE_SCAN_COUNTRIES)
			return;
		mPageID = PAGE_NULL;
		mListCountry.setVisibility(View.GONE);
		mLayoutCountry.setVisibility(View.VISIBLE);
	}

	public void hideFreqList() {
		if (mPageID != PAGE_SCAN_FREQS)
			return;
		mPageID = PAGE_NULL;
		mListFreq.setVisibility(View.GONE);
		mBtnFreq.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the scan widgets and re-enables the pickers but does not stop the scan, so callers
	 * pair it with stopSeachChannel.
	 */
	public void hideStartFreq() {
		if (mPageID != PAGE_SCAN_START)
			return;
		mPageID = PAGE_NULL;
		mTextChNum.setVisibility(View.INVISIBLE);
		mTextScanState.setVisibility(View.INVISIBLE);
		mTextScanFreq.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mBtnScan.setText(getResources().getString(R.string.scan_start));
		mLayoutCountry.setClickable(true);
		mBtnFreq.setClickable(true);
	}

	public boolean isStartScan() {
		return (mPageID == PAGE_SCAN_START);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the view, wires the three click targets and fills the country label and frequency
		// button from saved preferences; the saved country is pushed to the client before
		// getFreqList so the frequency shown belongs to it.
		mView = inflater.inflate(R.layout.setting_scan, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mView.setLayoutParams(params);
		mLayoutCountry = (LinearLayout) mView.findViewById(R.id.layout_country);
		Log.d(TAG, "==mLayoutCountry====" + mLayoutCountry + ",,," + mView + ",,,," + mTextCountry);
		mTextCountry = (TextView) mView.findViewById(R.id.text_country_name);
		Log.d(TAG, "==mLayoutCountry====" + mLayoutCountry + ",,," + mView + ",,,," + mTextCountry);
		mLayoutCountry.setOnClickListener(mClickListener);
		mTextCountry = (TextView) mView.findViewById(R.id.text_country_name);
		mBtnFreq = (Button) mView.findViewById(R.id.button_freq);
		mBtnFreq.setOnClickListener(mClickListener);
		mBtnScan = (Button) mView.findViewById(R.id.button_scan);
		mBtnScan.setOnClickListener(mClickListener);
		mBtnScan.setText(getResources().getString(R.string.scan_start));

		SharedPreferences share = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		int countryIndex = share.getInt(SHARE_COUNTRY, 0);
		((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
		int freqIndex = share.getInt(SHARE_FREQ, 0);

		HashMap<String, Object> country = ((MainActivity) getActivity()).mAssetsUtil.getCountryList()
				.get(countryIndex);
		mTextCountry.setText(country.get("country_name").toString());

		HashMap<String, Object> freq = getFreqList().get(freqIndex);
		mBtnFreq.setText(freq.get("freq_item").toString());

		return mView;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");

		// An active scan is stopped when the view is torn down, since nothing would remain to
		// display its progress.
		if (mPageID == PAGE_SCAN_START) {
			hideStartFreq();
			((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
		}
		super.onDestroyView();
	}
}
