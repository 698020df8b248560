/*
 * Runs an Android service that exposes a TV tuning, playback, recording and timeshift player to
 * bound clients through an AIDL binder, and relays the player's notifications back to them. Nearly
 * every binder method forwards its arguments straight to the single PadTVJni instance created in
 * onCreate and returns its result unchanged. The player's overridden notification methods wrap
 * each notification in a DVBEvent and broadcast it to every registered callback through sendEvent,
 * except onFoundDVBEit, which writes programme-guide events into the content provider instead. The
 * DVBDataProvider database is opened in onCreate, handed to the player by open_device, copied
 * between tables by syncTable and closed in onDestroy.
 */
package com.Evtatro.tvservice;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.Evtatro.util.UsbDRV;

public class tvservice extends Service {
	
    /**
     * Event type codes placed in DVBEvent.type by the player callbacks below; the other callbacks
     * use literal type numbers instead of named constants.
     */
    public static final int MSG_SCAN_PROGRESS = 2;
    public static final int MSG_FOUND_CHANNEL = 3;
    public static final int MSG_FOUND_SIGNAL = 4;
    public static final int MSG_TIMESHIFT_READY = 6;
    
    /**
     * Only the path of this URI is used, in syncTable, where it selects the event-table branch.
     */
    public static final Uri TABLE_EVENT = Uri.parse("content://com.amlogic.dvb.DVBDataProvider/evt_table");
    
    public final int AOT_APPLICATION_INFO = 0x009F8021;
    public final int AOT_APPLICATION_INFO_ENQ = 0x009F8020;
    public final int AOT_CA_INFO = 0x009F8031;
    public final int AOT_CI_READY = 0x00000001;
    public final int AOT_MENU_LAST = 0x009F8809;
    public Context mcontext;
    
    /**
     * Static, so a new UsbDRV built by any open_device call replaces the one held for every
     * instance of the service.
     */
    private static UsbDRV mUsbdrv;
    private String TAG = "DVBService";
    /**
     * Binder returned from onBind; all of its methods dereference player, which is set in
     * onCreate, and Android calls onCreate before onBind, so player is non-null by the time a
     * client can call in.
     */
    private final Itvservice.Stub mBinder = new Itvservice.Stub() {
    	public int setTransponder(int freq, int para1, int para2, int cservice_id) {
    		return player.setTransponder(freq, para1, para2, cservice_id);
    	}
    	public int startPlay(int cservice_id) {
    		return player.startPlay(cservice_id);
    	}
    	public int stopPlay() {
    		return player.stopPlay();
    	}
    	public int startRecord(String filename) {
    		return player.startRecord(filename);
    	}
    	public int startTimeShifting(int cservice_id, String filename) {
    		return player.startTimeShifting(cservice_id, filename);
    	}
    	public int pauseTimeshift() {
    		return player.pauseTimeshift();
    	}
    	public int stopTimeShifting() {
    		return player.stopTimeShifting();
    	}
    	public int resumeTimeshift() {
    		return player.resumeTimeshift();
    	}
    	public int playTimeshift() {
    		return player.playTimeshift();
    	}
    	public int seekTimeshift(int seektime, int seek_flag) {
    		return player.seekTimeshift(seektime, seek_flag);
    	}
    	public int stopRecord() {
    		return player.stopRecord();
    	}
    	public int getdvbInfo() {
    		return player.getdvbInfo();
    	}
    	public int getQuality() {
    		return player.getQuality();
    	}
    	public int getStrength() {
    		return player.getStrength();
    	}
    	public int getTransponderlist(int cservice_id) {
    		return player.getTransponderlist(cservice_id);
    	}																																
    	public int get_quality() {
    		return player.get_quality();
    	}
    	public int setchannelUp() {
    		return player.setchannelUp();
    	}
    	public int setchannelDown() {
    		return player.setchannelDown();
    	}
    	public void setCurrentChannelIndex(int cIndex) {
    		player.setCurrentChannelIndex(cIndex);
		}
    	public int getCurrentChannelIndex() {
    		return player.getCurrentChannelIndex();
    	}
    	public int getChannelSize() {
    		return player.getChannelSize();
    	}
    	public String getChannelName(int cservice_id) {
    		return player.getChannelName(cservice_id);
    	}
    	public int get_channel_serviceId(int cservice_id) {
    		return player.get_channel_serviceId(cservice_id);
    	}
    	// Delegates to syncTable, so only a table name equal to the event URI's path does
    	// anything.
    	public void syncDatabase(String table, int dbId) {
    		syncTable(table,dbId);
    	}
    	
    	public int EpgQueryLock()
    	{
    		
    		return 0;
    	}
    	
    	public int EpgQueryUnLock()
    	{
    		
    		return 0;
    	}	

    	public int epg_get_utc_time() {
    		return player.get_utc_time();
    	}
    	
    	// When the player has no info for the service id, the returned Bundle is empty rather than
    	// null, so clients must check for a key before reading it.
    	public Bundle get_channel_info(int cservice_id) {
    		Bundle b = new Bundle();
    		ChannelInfo tempinfo = player.genia_get_channel_info(cservice_id);
    		if (tempinfo != null) {
    			b.putInt("ts_id", tempinfo.ts_id);
    			b.putInt("lcn", tempinfo.lcn);
    			b.putInt("network_id", tempinfo.network_id);
    			b.putInt("PmtId", tempinfo.PmtId);
    			b.putInt("ServiceId", tempinfo.ServiceId);
    			b.putInt("Video_pid", tempinfo.Video_pid);
    			b.putInt("Audio_pid", tempinfo.Audio_pid);
    			b.putInt("Video_Type", tempinfo.Video_Type);
    			b.putInt("Audio_Type", tempinfo.Audio_Type);
    			b.putInt("sub_pid", tempinfo.sub_pid);
    			b.putInt("composition_page_id", tempinfo.composition_page_id);
    			b.putInt("ancillary_page_id", tempinfo.ancillary_page_id);
    			// The audio arrays are stored as given; their lengths are whatever the player
    			// filled in and are not checked against each other here.
    			b.putIntArray("aud_pidArray", tempinfo.aud_pidArray);
    			b.putIntArray("aud_typeArray", tempinfo.aud_typeArray);
    			b.putStringArray("aud_langArray", tempinfo.aud_langArray);
    			b.putInt("b_free_ca", tempinfo.b_free_ca);
    		}
    		return b;
    	}
    	
    	public int get_channel_audiolist(int cservice_id) {
    		return player.get_channel_audiolist(cservice_id);
    	}
    	public int set_channel_audiolist(int cservice_id) {
    		return player.set_channel_audiolist(cservice_id);
    	}
    	public int get_channel_subtitlelist(int cservice_id) {
    		return player.get_channel_subtitlelist(cservice_id);
    	}
    	public int set_channel_subtitlelist(int cservice_id) {
    		return player.set_channel_subtitlelist(cservice_id);
    	}
    	public int stopSeachChannel() {
    		return player.stopSeachChannel();
    	}
    	public int startSearchChannel() {
    		return player.startSearchChannel();
    	}
    	public int getCountryIndex() {
    		return player.getCountryIndex();
    	}
    	public int setCountryIndex(int cCountryIndex) {
    		return player.setCountryIndex(cCountryIndex);
    	}
    	public int getCountrylist() {
    		return player.getCountrylist();
    	}
    	public int setBackChannel() {
    		return player.setBackChannel();
    	}
        // Null callbacks are ignored; registering the same binder twice is left to
        // RemoteCallbackList.
        public void registerCallback(ItvserviceCallback cb) {
            if (cb != null) mCallbacks.register(cb);
        }
        public void unregisterCallback(ItvserviceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
		// Must be called before the player is used for tuning. Each call builds a new UsbDRV and
		// passes the app's files directory plus the native handle of the database that onCreate
		// opened.
		public int open_device() {
			mUsbdrv = new UsbDRV(tvservice.this);
		   String dbPath = tvservice.this.getFilesDir().getAbsolutePath();
		   Log.d(TAG, "open_device path=" + dbPath);
           int hdb = DVBDataProvider.getDatabase().getNativeHandle();
           Log.d(TAG, "open_device hdb=" + hdb);
           return player.open_device(dbPath, hdb, mUsbdrv);
		}
		public int scan_transponder(int frequency, int ch_start, int ch_end, int parms) {
			return player.scan_transponder(frequency, ch_start, ch_end, parms);
		}
		public int SetDVBMode(int fe_num, int vtscfg) {
			return player.SetDVBMode(fe_num, vtscfg);
		}
		public int setProbe(int scan_mode) {
			return player.setProbe(scan_mode);
		}
		public int get_scan_mode() {
			return player.get_scan_mode();
		}
		public int set_scan_mode(int scan_mode) {
			return player.set_scan_mode(scan_mode);
		}
		public int getDev_no() {
			return player.getDev_no();
		}
		public int getPmtPid(int programNum) {
			return player.getPmtPid(programNum);
		}
		public int SetChannelScreenMode(int programNum,int screenMode, int channlScreenMode) {
			return player.SetChannelScreenMode(programNum, screenMode, channlScreenMode);
		}
		public int close_device() {
			return player.close_device();
		}
		public int getAspectRatio() {
			return player.getAspectRatio();
		}
		public int setAspectRatio(int type) {
			return player.setAspectRatio(type);
		}
		// The lowercase binder name maps onto the player's CreatePipe.
		public int createPipe(int cmdParam) {
			return player.CreatePipe(cmdParam);
		}
		public int addTransponder(int freq, int para1, int para2) {
			return player.addTransponder(freq, para1, para2);
		}
		public int removeTransponder(int cservice_id) {
			return player.removeTransponder(cservice_id);
		}
		
		public int getChannelfavor(int cservice_id) {
    		return player.getChannelfavor(cservice_id);
    	}
		
		public int setChannelfavor(int cservice_id, int flage){
			return player.setChannelfavor(cservice_id, flage);
		}

		public int fastForwardTimeshift(int nMultiple) {
			return player.fastForwardTimeshift(nMultiple);
		}

		public int fastBackwardTimeshift(int nMultiple) {
			return player.fastBackwardTimeshift(nMultiple);
		}
    };
    
    /**
     * Holds client callbacks across processes; RemoteCallbackList drops entries whose process has
     * died.
     */
    final RemoteCallbackList<ItvserviceCallback> mCallbacks
    = new RemoteCallbackList<ItvserviceCallback>();

    /**
     * Send a event to all registered clients.
     *  
     */
    private void sendEvent(DVBEvent evt) {
        // beginBroadcast snapshots the callbacks and must be paired with finishBroadcast,
        // otherwise the next beginBroadcast fails. N is fixed for this loop even if clients
        // register or unregister meanwhile.
        final int N = mCallbacks.beginBroadcast();
        Log.d(TAG, "Broadcast to clients:"+N);
        
        for (int i=0; i<N; i++) {
            try {
            	// A RemoteException from one client is swallowed so the rest still receive the
            	// event.
            	mCallbacks.getBroadcastItem(i).onEvt(evt);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    /**
     * Null until onCreate; the guard there keeps a second onCreate on the same object from
     * replacing it.
     */
    private PadTVJni player = null;

    @Override
    public void onCreate() {
    	super.onCreate();
    	mcontext = this;
		// Anonymous subclass whose overridden methods turn player notifications into DVBEvents
		// sent to bound clients.
		if (player == null)player = new PadTVJni() {
			public void Get_Transponder_List(int count,int aft,int per,int signal){
				DVBEvent evt = new DVBEvent();
				evt.type = 16;
	            evt.value = count;
	            // Packs three values into one string, for example aft 2, per 0, signal 75 gives
	            // "2;0;75"; count travels separately in value.
	            evt.msg = aft+";"+per+";"+signal;
	            sendEvent(evt);
			}
			public void onFoundDVBEit(int what, int db_id, int net_id, int db_srv_id, 
			int event_id, int start ,int duration,String text , String ext, String name) {
				Uri uri = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/evt_table");
				ContentResolver cr = mcontext.getContentResolver();
				// Looks for an existing row with the same transport, network, service and event
				// ids, so a repeated notification for the same event inserts nothing.
				Cursor cur = cr.query(uri, null, "db_ts_id="+db_id+" and network_id="+net_id+" and db_srv_id="+db_srv_id+" and event_id="+event_id, null, "start limit 1");
				// Skip events that are already stored
				if (cur != null) {
					if (cur.getCount() > 0) {
						cur.close();
						return;
					}
					cur.close();
				}
				// Only what values 10 and 12 are stored; any other value returns without touching
				// the table. The two cases differ only in where ext goes, here into descr with
				// name into ext_descr.
				if(what == 10) {
					ContentValues values = new ContentValues();
					values.put("db_ts_id", db_id);
					values.put("network_id", net_id);
					values.put("db_srv_id", db_srv_id);
					values.put("event_id", event_id);
					values.put("name", text);
					values.put("start", start);
					values.put("end", duration);
					values.put("descr", ext);
					values.put("ext_descr", name);
					cr.insert(uri, values);
				}
				else if(what == 12) {
					// Stores ext in rrt_ratings and does not write descr or ext_descr.
					ContentValues values = new ContentValues();
					values.put("db_ts_id", db_id);
					values.put("network_id", net_id);
					values.put("db_srv_id", db_srv_id);
					values.put("event_id", event_id);
					values.put("name", text);
					values.put("start", start);
					values.put("end", duration);
					values.put("rrt_ratings", ext);
					cr.insert(uri, values);
				}
			}
			public void onFoundChannel(int index, String name) {
				Log.d(TAG, "onFoundChannel"+name);
				DVBEvent evt = new DVBEvent();
	            evt.type = MSG_FOUND_CHANNEL;
	            evt.value = index;
	            evt.msg = name;
	            sendEvent(evt);
			}
			public void UpdateScanProgress(int percent, int frequency,
		     		String ProgramName) {
				Log.d(TAG, "updateprogress" + ProgramName);
				DVBEvent evt = new DVBEvent();
	            evt.type = MSG_SCAN_PROGRESS;
	            evt.value = percent;
	            // The message carries frequency then percent, for example 474000 and 40 give
	            // "474000;40"; ProgramName is only logged.
	            evt.msg = frequency+";"+percent;
	            sendEvent(evt);
	        }

			public void onFoundSignal(int locked) {
				Log.d(TAG, "onFoundSignal " + locked);
				DVBEvent evt = new DVBEvent();
	            evt.type = MSG_FOUND_SIGNAL;
	            // The lock state is passed through unchanged as the event value.
	            evt.value = locked;
	            sendEvent(evt);
			}
			
			public void onTimeShiftingReady() {
				Log.d(TAG, "onTimeShiftingReady");
				DVBEvent evt = new DVBEvent();
	            evt.type = MSG_TIMESHIFT_READY;
	            sendEvent(evt);
			}

			public void onUpdateTimeShiftingTime(int id, int time) {
				Log.d(TAG, "onUpdateTimeShiftingTime: "+id+";"+time);
				
				DVBEvent evt = new DVBEvent();
	            // The id goes in value and the time as a decimal string in msg, for example id 1,
	            // time 30 gives value 1 and msg "30".
	            evt.type = 5;
	            evt.value = id;
	            evt.msg = Integer.toString(time);
	            sendEvent(evt);
			}
		
			public void onDeviceInitProgress(int progress ) {

				DVBEvent evt = new DVBEvent();
	            evt.type = 78;
	            evt.value = progress;
	            Log.i(TAG,"onDeviceInitProgress value=="+progress);
	            sendEvent(evt);	
			}
			public void OnLanguageCallBack(int PrgNo, int index, String a1, String a2) {

				DVBEvent evt = new DVBEvent();
	            evt.type = 17;
	            evt.value = PrgNo;
	            // The two language strings are joined with a hyphen, for example "eng" and "fra"
	            // give "eng-fra"; index is not sent.
	            evt.msg = a1+"-"+a2;
	            sendEvent(evt);
			}
			// Country messages are accepted and dropped; no event reaches clients.
			public void onCountryMessage(String arg0, int arg1) {
				
				
			}
        };
        // Opened after the player is built, so that open_device, which runs only after binding,
        // can fetch the native handle of this database.
        DVBDataProvider.openDatabase(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	Log.d(TAG, "onStart");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        // Releases the database opened in onCreate; later provider access through getDatabase
        // depends on it being reopened.
        DVBDataProvider.closeDatabase();
    }
    
    /**
     * Returning false asks for no onReBind on a later bind.
     */
    public boolean onUnBind(Intent intent) {
    	Log.d(TAG, "onUnBind");
        return false;
    }

    public void onReBind(Intent intent) {
    	Log.d(TAG, "onReBind");
	}
    
    @SuppressWarnings("deprecation")
	private void syncTable(String table_fmt, int o_id) {
    	Log.d(TAG, "sync table "+table_fmt+", db_id "+o_id);
    	// The comparison is against the URI path, "/evt_table" with its leading slash, so a caller
    	// must pass exactly that string; any other table name skips both branches and the "done"
    	// log.
    	if(table_fmt.equals(TABLE_EVENT.getPath())) {
	    	// A negative id copies every event row with a non-zero sub_flag into filedb after
	    	// clearing it, while a zero or positive id replaces only that id's rows.
	    	if(o_id < 0) {
	    		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb."+ DVBDataProvider.DB_TABLE_EVENT);//DB_TABLE_EVENT=="evt_table"
	    		// Compares the provider's table name to the literal used in the insert below, so
	    		// the copy runs only when that literal matches.
	    		if(DVBDataProvider.DB_TABLE_EVENT.equals("evt_table")) {
	    			DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb.evt_table select * from evt_table where sub_flag!=0");
	    		}
	    	}else{
	    		// Delete then insert the same db_id, for example o_id 7 removes and re-copies only
	    		// the rows with db_id 7, leaving other ids in filedb untouched.
	    		DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb."+ DVBDataProvider.DB_TABLE_EVENT+" where db_id="+o_id);
	        	DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb."+ DVBDataProvider.DB_TABLE_EVENT
	        			+" select * from "+ DVBDataProvider.DB_TABLE_EVENT
	        			+" where db_id="+o_id);
	    	}
    	Log.d(TAG, "Sync table done!");
    	}
    	return;
    }
    
}
