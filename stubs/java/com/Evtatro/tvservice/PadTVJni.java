/*
 * Scanning walks the chosen country's frequency table on its own thread, storing each service of a
 * matching mux and reporting it through onFoundChannel, with progress through UpdateScanProgress
 * under the instance lock. The scan ends with a 101 report for the last frequency. startPlay
 * re-reads the air file and reports the signal through onFoundSignal and the mux's events through
 * onFoundDVBEit.
 */
package com.Evtatro.tvservice;

/*
 * Stand-in for the vendor's tuner library (PadTVJni and its native code) with its USB stick, which
 * can't be had here. What the stick would receive over the air it reads from the air file that the
 * JVM property dtv.air names (stubs/air.txt by default; its format is at the top of that file).
 * Found channels are kept in srv_table of the database that open_device is handed.
 */

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.Evtatro.util.UsbDRV;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PadTVJni {
	private static final String TAG = "PadTVJni";
	private static final int SYSTEM_ATSC = 1;
	private static final int SYSTEM_DVBT = 2;
	private static final int STEP_MS = 20;

	private static class Mux {
		int freq, quality, tsId, netId;
		ArrayList<String[]> services = new ArrayList<String[]>();
		ArrayList<ArrayList<String[]>> events = new ArrayList<ArrayList<String[]>>();
	}

	private UsbDRV mUsbdrv;
	private String mDbPath;
	private SQLiteDatabase mDb;
	private int mCountryIndex;
	private int mCurrent;
	private int mPrevious;
	private Mux mLocked;
	private int mAudioTrack;
	private int mSubtitleTrack;
	private int mAspectRatio;
	private int mScanMode;
	private int mDvbMode;
	private int mTimeshift;
	private int mTimeshiftPos;
	private int mTimeshiftSpeed;
	private ArrayList<int[]> mTransponders = new ArrayList<int[]>();
	private volatile boolean mScanning;
	private Thread mScanThread;
	private volatile boolean mRecording;
	private Thread mRecordThread;

	// Callbacks of the library: tvservice overrides them
	public void Get_Transponder_List(int count, int aft, int per, int signal) {}
	public void onFoundDVBEit(int what, int db_id, int net_id, int db_srv_id, int event_id, int start, int duration,
			String text, String ext, String name) {}
	public void onFoundChannel(int index, String name) {}
	public void UpdateScanProgress(int percent, int frequency, String ProgramName) {}
	public void onFoundSignal(int locked) {}
	public void onTimeShiftingReady() {}
	public void onUpdateTimeShiftingTime(int id, int time) {}
	public void onDeviceInitProgress(int progress) {}
	public void OnLanguageCallBack(int PrgNo, int index, String a1, String a2) {}
	public void onCountryMessage(String arg0, int arg1) {}

	/* The air */

	private int mSystem;

	private ArrayList<Mux> readAir() {
		ArrayList<Mux> air = new ArrayList<Mux>();
		mSystem = SYSTEM_DVBT;
		try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("dtv.air", "stubs/air.txt")))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.trim().split("\\s+", 7);
				Mux mux = air.isEmpty() ? null : air.get(air.size() - 1);
				if (f[0].equals("system")) {
					mSystem = f[1].equals("ATSC") ? SYSTEM_ATSC : SYSTEM_DVBT;
				} else if (f[0].equals("mux")) {
					mux = new Mux();
					mux.freq = Integer.parseInt(f[1]);
					mux.quality = Integer.parseInt(f[2]);
					mux.tsId = Integer.parseInt(f[3]);
					mux.netId = Integer.parseInt(f[4]);
					air.add(mux);
				} else if (f[0].equals("service") && mux != null) {
					mux.services.add(f);
					mux.events.add(new ArrayList<String[]>());
				} else if (f[0].equals("event") && mux != null && !mux.events.isEmpty()) {
					String[] e = line.trim().split("\\s+", 5);
					String[] text = e[4].split("\\|", -1);
					mux.events.get(mux.events.size() - 1).add(new String[] { e[1], e[2], e[3], text[0],
							text.length > 1 ? text[1] : "", text.length > 2 ? text[2] : "", text.length > 3 ? text[3] : "" });
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "no air file: " + e.getMessage());
		}
		return air;
	}

	private Mux muxAt(ArrayList<Mux> air, int freq) {
		for (Mux mux : air) {
			if (mux.freq == freq)
				return mux;
		}
		return null;
	}

	/* The device */

	private SQLiteDatabase database(int hdb) {
		// the library reaches the app's database through the handle; here that is the provider's open database
		DVBDataProvider.DVBDatabase db = DVBDataProvider.getDatabase();
		return (db != null && db.getNativeHandle() == hdb) ? db.getWritableDatabase() : null;
	}

	public synchronized int open_device(String dbPath, int hdb, UsbDRV usbdrv) {
		if (usbdrv.UsbDrv_getDevice() == null)
			return 100;
		mUsbdrv = usbdrv;
		mDbPath = dbPath;
		mDb = database(hdb);
		mUsbdrv.UsbDrv_Init();
		Log.d(TAG, "open_device " + Integer.toHexString(mUsbdrv.UsbDrv_GetVendorId()) + ":"
				+ Integer.toHexString(mUsbdrv.UsbDrv_GetProductId()));
		mUsbdrv.UsbDrv_SelectInterface(0);
		// the stick loads its firmware step by step
		for (int progress = 20; progress <= 100; progress += 20) {
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				return -1;
			}
			onDeviceInitProgress(progress);
		}
		return 0;
	}

	public int close_device() {
		stopSeachChannel();
		stopRecord();
		mLocked = null;
		if (mUsbdrv != null)
			mUsbdrv.UsbDrv_Close();
		mUsbdrv = null;
		return 0;
	}

	public int getDev_no() {
		return mUsbdrv == null ? -1 : 0;
	}

	public int getdvbInfo() {
		readAir();
		return mSystem;
	}

	public int SetDVBMode(int fe_num, int vtscfg) {
		mDvbMode = vtscfg;
		return mDvbMode;
	}

	public int CreatePipe(int cmdParam) {
		return 0;
	}

	public int get_utc_time() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/* Countries and scanning: the frequency tables are the copy of Genia_country_list in dbPath */

	private ArrayList<ArrayList<Integer>> readCountries(ArrayList<Integer> countries) {
		ArrayList<ArrayList<Integer>> tables = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> table = new ArrayList<Integer>();
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(mDbPath, "Genia_country_list")))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split(";");
				if (line.startsWith("#")) {
					continue;
				} else if (line.startsWith("[DVB")) {
					tables.add(table);
					table = new ArrayList<Integer>();
				} else if (f.length == 2 && tables.isEmpty()) {
					countries.add(Integer.valueOf(f[1]));
				} else if (f.length >= 3) {
					table.add(Integer.valueOf(f[0]));
				}
			}
			tables.add(table);
		} catch (IOException e) {
			Log.e(TAG, "no country list in " + mDbPath);
		}
		return tables;
	}

	private ArrayList<Integer> countryTable() {
		ArrayList<Integer> countries = new ArrayList<Integer>();
		ArrayList<ArrayList<Integer>> tables = readCountries(countries);
		// table n is the one that the [DVBn] header opens
		if (mCountryIndex < countries.size() && countries.get(mCountryIndex) < tables.size())
			return tables.get(countries.get(mCountryIndex));
		return new ArrayList<Integer>();
	}

	public int getCountrylist() {
		ArrayList<Integer> countries = new ArrayList<Integer>();
		readCountries(countries);
		return countries.size();
	}

	public int setCountryIndex(int cCountryIndex) {
		mCountryIndex = cCountryIndex;
		return 0;
	}

	public int getCountryIndex() {
		return mCountryIndex;
	}

	public int set_scan_mode(int scan_mode) {
		mScanMode = scan_mode;
		return 0;
	}

	public int get_scan_mode() {
		return mScanMode;
	}

	public int startSearchChannel() {
		ArrayList<Integer> table = countryTable();
		if (table.isEmpty())
			return -1;
		return scan_transponder(table.get(0), table.get(table.size() - 1), 0, 0);
	}

	public int scan_transponder(int frequency, int ch_start, int ch_end, int parms) {
		final ArrayList<Integer> table = countryTable();
		final int from = table.indexOf(frequency);
		final int to = table.indexOf(ch_start);
		if (mDb == null || from < 0 || to < from)
			return -1;
		stopSeachChannel();
		stopPlay();
		mDb.delete("srv_table", null, null);
		mScanning = true;
		mScanThread = new Thread(new Runnable() {
			public void run() {
				for (int i = from; i <= to && mScanning; i++) {
					int freq = table.get(i);
					ArrayList<Mux> air = readAir();
					Mux mux = muxAt(air, freq);
					synchronized (PadTVJni.this) {
						if (!mScanning)
							return;
						if (mux != null) {
							for (String[] s : mux.services) {
								storeChannel(mux, s);
								onFoundChannel(getChannelSize() - 1, s[6]);
							}
						}
						UpdateScanProgress((i - from + 1) * 100 / (to - from + 1), freq, "");
					}
					try {
						Thread.sleep(STEP_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
				synchronized (PadTVJni.this) {
					if (mScanning)
						UpdateScanProgress(101, table.get(to), "");
				}
			}
		});
		mScanThread.start();
		return 0;
	}

	public int stopSeachChannel() {
		mScanning = false;
		if (mScanThread != null && mScanThread != Thread.currentThread()) {
			try {
				mScanThread.join();
			} catch (InterruptedException e) {
			}
		}
		mScanThread = null;
		return 0;
	}

	/* The stored channels */

	private void storeChannel(Mux mux, String[] s) {
		StringBuilder pids = new StringBuilder();
		StringBuilder langs = new StringBuilder();
		for (String audio : s[5].split(",")) {
			String[] a = audio.split(":");
			pids.append(pids.length() > 0 ? "," : "").append(a[0]);
			langs.append(langs.length() > 0 ? "," : "").append(a.length > 1 ? a[1] : "");
		}
		ContentValues values = new ContentValues();
		values.put("db_ts_id", mux.tsId);
		values.put("network_id", mux.netId);
		values.put("service_id", Integer.parseInt(s[1]));
		values.put("pmt_pid", Integer.parseInt(s[2]));
		values.put("vid_pid", Integer.parseInt(s[3]));
		values.put("scrambled", Integer.parseInt(s[4]));
		values.put("aud_pids", pids.toString());
		values.put("aud_langs", langs.toString());
		values.put("name", s[6]);
		values.put("freq", mux.freq);
		mDb.insert("srv_table", null, values);
	}

	private Cursor channel(int index) {
		if (mDb == null || index < 0)
			return null;
		Cursor c = mDb.query("srv_table", null, null, null, null, null, "db_id", index + ",1");
		if (c.moveToFirst())
			return c;
		c.close();
		return null;
	}

	private int channelInt(int index, String column, int missing) {
		Cursor c = channel(index);
		if (c == null)
			return missing;
		int value = c.getInt(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	public int getChannelSize() {
		if (mDb == null)
			return 0;
		Cursor c = mDb.rawQuery("select count(*) from srv_table", null);
		c.moveToFirst();
		int size = c.getInt(0);
		c.close();
		return size;
	}

	public String getChannelName(int cservice_id) {
		Cursor c = channel(cservice_id);
		if (c == null)
			return "";
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		c.close();
		return name;
	}

	public int get_channel_serviceId(int cservice_id) {
		return channelInt(cservice_id, "service_id", -1);
	}

	public int getPmtPid(int programNum) {
		return channelInt(programNum, "pmt_pid", -1);
	}

	ChannelInfo genia_get_channel_info(int cservice_id) {
		Cursor c = channel(cservice_id);
		if (c == null)
			return null;
		ChannelInfo info = new ChannelInfo();
		info.ServiceId = c.getInt(c.getColumnIndexOrThrow("service_id"));
		info.ts_id = c.getInt(c.getColumnIndexOrThrow("db_ts_id"));
		info.network_id = c.getInt(c.getColumnIndexOrThrow("network_id"));
		info.PmtId = c.getInt(c.getColumnIndexOrThrow("pmt_pid"));
		info.Video_pid = c.getInt(c.getColumnIndexOrThrow("vid_pid"));
		info.b_free_ca = c.getInt(c.getColumnIndexOrThrow("scrambled"));
		info.lcn = cservice_id + 1;
		String[] pids = c.getString(c.getColumnIndexOrThrow("aud_pids")).split(",");
		info.aud_langArray = c.getString(c.getColumnIndexOrThrow("aud_langs")).split(",", -1);
		c.close();
		info.aud_pidArray = new int[pids.length];
		info.aud_typeArray = new int[pids.length];
		for (int i = 0; i < pids.length; i++) {
			info.aud_pidArray[i] = Integer.parseInt(pids[i]);
		}
		info.aud_Index = mAudioTrack < pids.length ? mAudioTrack : 0;
		info.Audio_pid = info.aud_pidArray[info.aud_Index];
		return info;
	}

	public int SetChannelScreenMode(int programNum, int screenMode, int channlScreenMode) {
		if (screenMode == 0)
			return channelInt(programNum, "screen_mode", 0);
		Cursor c = channel(programNum);
		if (c == null)
			return -1;
		ContentValues values = new ContentValues();
		values.put("screen_mode", channlScreenMode);
		mDb.update("srv_table", values, "db_id=" + c.getInt(c.getColumnIndexOrThrow("db_id")), null);
		c.close();
		return 0;
	}

	public int getChannelfavor(int cservice_id) {
		return 0;
	}

	public int setChannelfavor(int cservice_id, int flage) {
		return 0;
	}

	/* Playing */

	public synchronized int startPlay(int cservice_id) {
		ChannelInfo info = genia_get_channel_info(cservice_id);
		if (info == null)
			return -1;
		if (cservice_id != mCurrent)
			mPrevious = mCurrent;
		mCurrent = cservice_id;
		ArrayList<Mux> air = readAir();
		mLocked = muxAt(air, channelInt(cservice_id, "freq", 0));
		if (mLocked == null) {
			onFoundSignal(0);
			return 0;
		}
		onFoundSignal(1);
		int now = get_utc_time();
		for (int s = 0; s < mLocked.services.size(); s++) {
			int srvId = Integer.parseInt(mLocked.services.get(s)[1]);
			for (String[] e : mLocked.events.get(s)) {
				int start = now + Integer.parseInt(e[1]) * 60;
				int end = now + Integer.parseInt(e[2]) * 60;
				if (mSystem == SYSTEM_ATSC) {
					onFoundDVBEit(12, mLocked.tsId, mLocked.netId, srvId, Integer.parseInt(e[0]), start, end, e[3], e[6], null);
				} else {
					onFoundDVBEit(10, mLocked.tsId, mLocked.netId, srvId, Integer.parseInt(e[0]), start, end, e[3], e[4], e[5]);
				}
			}
		}
		return 0;
	}

	public int stopPlay() {
		mLocked = null;
		return 0;
	}

	public int setProbe(int scan_mode) {
		return channel(scan_mode) == null ? -1 : 0;
	}

	public int getQuality() {
		Mux locked = mLocked;
		return locked == null ? 0 : locked.quality;
	}

	public int get_quality() {
		return getQuality();
	}

	public int getStrength() {
		return getQuality();
	}

	public void setCurrentChannelIndex(int cIndex) {
		mCurrent = cIndex;
	}

	public int getCurrentChannelIndex() {
		return mCurrent;
	}

	private int moveTo(int index) {
		int size = getChannelSize();
		if (size == 0)
			return -1;
		mPrevious = mCurrent;
		mCurrent = (index + size) % size;
		return mCurrent;
	}

	public int setchannelUp() {
		return moveTo(mCurrent + 1);
	}

	public int setchannelDown() {
		return moveTo(mCurrent - 1);
	}

	public int setBackChannel() {
		return moveTo(mPrevious);
	}

	public int getAspectRatio() {
		return mAspectRatio;
	}

	public int setAspectRatio(int type) {
		mAspectRatio = type;
		return 0;
	}

	public int get_channel_audiolist(int cservice_id) {
		return mAudioTrack;
	}

	public int set_channel_audiolist(int cservice_id) {
		mAudioTrack = cservice_id;
		return 0;
	}

	public int get_channel_subtitlelist(int cservice_id) {
		return mSubtitleTrack;
	}

	public int set_channel_subtitlelist(int cservice_id) {
		mSubtitleTrack = cservice_id;
		return 0;
	}

	/* Transponders */

	public int addTransponder(int freq, int para1, int para2) {
		mTransponders.add(new int[] { freq, para1, para2 });
		return mTransponders.size() - 1;
	}

	public int removeTransponder(int cservice_id) {
		if (cservice_id < 0 || cservice_id >= mTransponders.size())
			return -1;
		mTransponders.remove(cservice_id);
		return 0;
	}

	public int setTransponder(int freq, int para1, int para2, int cservice_id) {
		if (cservice_id < 0 || cservice_id >= mTransponders.size())
			return -1;
		mTransponders.set(cservice_id, new int[] { freq, para1, para2 });
		return 0;
	}

	public int getTransponderlist(int cservice_id) {
		if (cservice_id < 0 || cservice_id >= mTransponders.size())
			return 0;
		return mTransponders.get(cservice_id)[0];
	}

	/* Recording and timeshifting */

	public int startRecord(String filename) {
		if (mLocked == null)
			return -1;
		stopRecord();
		final File file = new File(filename);
		mRecording = true;
		mRecordThread = new Thread(new Runnable() {
			public void run() {
				// the tuned stream: MPEG-TS null packets
				byte[] packet = new byte[188];
				Arrays.fill(packet, (byte) 0xff);
				packet[0] = 0x47;
				packet[1] = 0x1f;
				packet[3] = 0x10;
				try (FileOutputStream out = new FileOutputStream(file)) {
					while (mRecording) {
						out.write(packet);
						out.flush();
						Thread.sleep(10);
					}
				} catch (IOException | InterruptedException e) {
					Log.e(TAG, "record: " + e);
				}
			}
		});
		mRecordThread.start();
		return 0;
	}

	public int stopRecord() {
		mRecording = false;
		if (mRecordThread != null) {
			try {
				mRecordThread.join();
			} catch (InterruptedException e) {
			}
		}
		mRecordThread = null;
		return 0;
	}

	public int startTimeShifting(int cservice_id, String filename) {
		mTimeshift = 1;
		mTimeshiftPos = 0;
		mTimeshiftSpeed = 1;
		onTimeShiftingReady();
		return 0;
	}

	public int stopTimeShifting() {
		mTimeshift = 0;
		return 0;
	}

	public int pauseTimeshift() {
		if (mTimeshift == 0)
			return -1;
		mTimeshiftSpeed = 0;
		return 0;
	}

	public int resumeTimeshift() {
		return playTimeshift();
	}

	public int playTimeshift() {
		if (mTimeshift == 0)
			return -1;
		mTimeshiftSpeed = 1;
		return 0;
	}

	public int seekTimeshift(int seektime, int seek_flag) {
		if (mTimeshift == 0)
			return -1;
		mTimeshiftPos = seek_flag == 0 ? seektime : mTimeshiftPos + seektime;
		return mTimeshiftPos;
	}

	public int fastForwardTimeshift(int nMultiple) {
		if (mTimeshift == 0)
			return -1;
		mTimeshiftSpeed = nMultiple;
		return mTimeshiftSpeed;
	}

	public int fastBackwardTimeshift(int nMultiple) {
		if (mTimeshift == 0)
			return -1;
		mTimeshiftSpeed = -nMultiple;
		return mTimeshiftSpeed;
	}
}
