/*
 * Client-side proxy that binds to a remote TV service and forwards most calls through the
 * Itvservice binder interface held in mService. A forwarded call returns the service's result, or
 * 0, "" or null when the binder throws RemoteException. Favourite flags, subtitle visibility and
 * the start index are read from a private SharedPreferences file instead of the service. connect()
 * must run, and onServiceConnected must complete, before any forwarded call, because mService
 * stays null until then. Service events arrive through mCallback and go to the registered
 * OnEventListener, or to onEvent when none is set.
 */
package com.Evtatro.tvservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class DVBClient {
	public final static String TAG = "DVBClient";
	/**
	 * syncDatabase sends only the path part of these URIs, so TABLE_CHANNEL is passed to the
	 * service as "/srv_table".
	 */
	public static final Uri TABLE_CHANNEL = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/srv_table");
	public static final Uri TABLE_EVENT = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/evt_table");
	
	/**
	 * Name of the private preferences file shared by the favourite, subtitle-visibility and
	 * start-index methods.
	 */
	private static String SHARE_CONFIG = "config";
	
	
	/**
	 * onConnected fires once per binding, after the event callback is registered; onEvent fires
	 * for each event the service pushes.
	 */
	public interface OnEventListener {
		void onEvent(DVBClient client, DVBEvent event);
		void onConnected(DVBClient client);
	}
	
	/**
	 * Only stores the context; nothing is bound until connect() is called.
	 */
	public DVBClient(Context context) {
		mCtx = context;
		mIsBound = false;
		
	}
	
	/*DVB Browser*/
	public int startSearchChannel() {
		try {
			return mService.startSearchChannel();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int stopSeachChannel() {
		try {
			return mService.stopSeachChannel();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int scan_transponder(int freq, int bandwidth, int signal_source, int nModulation) {
		try {
			return mService.scan_transponder(freq, bandwidth, signal_source,nModulation);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getTransponderlist(int nIdex) {
		try {
			return mService.getTransponderlist(nIdex);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int set_channel_subtitlelist(int i) {
        try {
            return mService.set_channel_subtitlelist(i);
        } catch (RemoteException e) {
            return 0;
        }
	}
	
	public int get_channel_subtitlelist(int i) {
        try {
            return mService.get_channel_subtitlelist(i);
        } catch (RemoteException e) {
            return 0;
        }
	}
	
	public int set_channel_audiolist(int i) {
        try {
            return mService.set_channel_audiolist(i);
        } catch (RemoteException e) {
            return 0;
        }
	}
	
	public int get_channel_audiolist(int i) {
        try {
            return mService.get_channel_audiolist(i);
        } catch (RemoteException e) {
            return 0;
        }
	}
	
	/**
	 * Forwards to the service's get_quality, a separate remote method from the one getQuality
	 * calls.
	 */
	public int get_quality() {
        try {
            return mService.get_quality();
        } catch (RemoteException e) {
            return 0;
        }
	} 
	
	/**
	 * Returns "" when the binder throws; the favourite methods use this name as their preference
	 * key.
	 */
	public String getChannelName(int id) {
		try {
			return mService.getChannelName(id);
		} catch (RemoteException e) {
			return "";
		}
	}
	
	public int getChannelSize() {
		try {
			return mService.getChannelSize();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	// Favourite flag is stored in preferences, keyed by channel name
	public int getChannelfavor(int id) {
		SharedPreferences settings = mCtx.getSharedPreferences(SHARE_CONFIG, Context.MODE_PRIVATE);
		return settings.getInt(getChannelName(id), 0);
	}
	
	public int setChannelfavor(int id, int favor) {
		get_channel_serviceId(id);
		// apply() writes asynchronously; the method returns 0 whether or not the write reaches
		// disk.
		SharedPreferences settings = mCtx.getSharedPreferences(SHARE_CONFIG, Context.MODE_PRIVATE);
		String channelName = getChannelName(id);
		settings.edit().putInt(channelName, favor).apply();
		return 0;
	}
	
	/* DVB player*/
	public Bundle get_channel_info(int channl_id) {
		try {
			return mService.get_channel_info(channl_id);
		} catch (RemoteException e) {
			return null;
		}
	}
	
	public int get_channel_serviceId(int channl_id) {
		try {
			return mService.get_channel_serviceId(channl_id);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getPmtPid(int channl_id) {
		try {
			return mService.getPmtPid(channl_id);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * Only tells the service. getCurrentChannelIndex below does not query it back.
	 */
	public void setCurrentChannelIndex(int id) {
		try {
			mService.setCurrentChannelIndex(id);
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Reads the stored "startPlayIndex" preference, default 0. This class never writes that key
	 * itself.
	 */
	public int getCurrentChannelIndex() {
		SharedPreferences settings = mCtx.getSharedPreferences(SHARE_CONFIG, Context.MODE_PRIVATE);
		return settings.getInt("startPlayIndex", 0);
	}
	
	public int startPlay(int id) {
		try {
			return mService.startPlay(id);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int stopPlay() {
		try {
			return mService.stopPlay();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * Channel stepping happens in the service; the returned int is whatever the service reports.
	 */
	public int setchannelUp() {
		try {
			return mService.setchannelUp();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int setchannelDown() {
		try {
			return mService.setchannelDown();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int setBackChannel() {
		try {
			return mService.setBackChannel();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int setAspectRatio(int mode) {
		try {
			return mService.setAspectRatio(mode);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getAspectRatio() {
		try {
			return mService.getAspectRatio();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	//Timeshifting
	public int startTimeShifting(int channel_num, String file_path) {
		try {
			return mService.startTimeShifting(channel_num, file_path);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int stopTimeShifting() {
		try {
			return mService.stopTimeShifting();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int playTimeshift() {
		try {
			return mService.playTimeshift();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int pauseTimeshift() {
		try {
			return mService.pauseTimeshift();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int resumeTimeshift() {
		try {
			return mService.resumeTimeshift();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int seekTimeshift(int time, int nOffset) {
		try {
			return mService.seekTimeshift(time, nOffset);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int fastForwardTimeshift(int nMultiple) {
		try {
			return mService.fastForwardTimeshift(nMultiple);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int fastBackwardTimeshift(int nMultiple) {
		try {
			return mService.fastBackwardTimeshift(nMultiple);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	//Recording
	public int startRecord(String file_path) {
		try {
			return mService.startRecord(file_path);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int stopRecord() {
		try {
			return mService.stopRecord();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	
	
	/*EPG*/
	public int EpgQueryLock() {
		return 0;
	}
	
	public int EpgQueryUnLock() {
		return 0;
	}
	
	public int epg_get_utc_time() {
		try {
			return mService.epg_get_utc_time();
		} catch (RemoteException e) {
			return 0;
		}
	}
	/*config*/
	public int getCountrylist() {
		try {
			return mService.getCountrylist();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int setCountryIndex(int index) {
		try {
			return mService.setCountryIndex(index);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getCountryIndex() {
		try {
			return mService.getCountryIndex();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int set_scan_mode(int mode) {
		try {
			return mService.set_scan_mode(mode);
		} catch (RemoteException e) {
			return 0;
		}
	}
	public int get_scan_mode() {
		try {
			return mService.get_scan_mode();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	//common 
	public int open_device() {
		try {
			return mService.open_device();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int close_device() {
		try {
			return mService.close_device();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getDev_no() {
		try {
			return mService.getDev_no();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int getStrength(){
		try {
			return mService.getStrength();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * uri_table must be non-null because getPath() is called while logging. A RemoteException is
	 * swallowed, so the caller gets no failure signal.
	 */
	public void syncDatabase(Uri uri_table, int db_id) {
		Log.d(TAG, "syncDatabase, URI:" + uri_table.getPath() +", db_id=" + db_id);
		try {
			mService.syncDatabase(uri_table.getPath(), db_id);
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Fallback handler that mCallback uses when no listener is set; it only logs, so subclasses
	 * override it to react.
	 */
	public void onEvent(DVBEvent evt) {
		Log.d(TAG, "onEvent");
	}
	
	public int getdvbInfo() {
		try {
			return mService.getdvbInfo();
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * Forwarded unchanged; units and ranges are whatever the service expects.
	 */
	public int setTransponder(int freq, int symrate, int polarity, int priority)
	{
		try {
			return mService.setTransponder(freq, symrate, polarity, priority);
		} catch (RemoteException e) {
			return 0;
		}
	}
	public int addTransponder(int freq, int symrate, int polarity)
	{
		try {
			return mService.addTransponder(freq, symrate, polarity);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	public int removeTransponder(int id)
	{
		try {
			return mService.removeTransponder(id);
		} catch (RemoteException e) {
			return 0;
		}
	}
	public int setProbe(int freq) {
		try {
			return mService.setProbe(freq);
		} catch (RemoteException e) {
			return 0;
		}
	}
	/**
	 * Forwards to getQuality on the service, not get_quality.
	 */
	public int getQuality() {
		try {
			return mService.getQuality();
		} catch (RemoteException e) {
			return 0;
		}
	}
	/**
	 * Subtitles read as hidden (false) until setsubShow has stored a value.
	 */
	public boolean getsubShow() {
		SharedPreferences settings = mCtx.getSharedPreferences(SHARE_CONFIG, Context.MODE_PRIVATE);
		return settings.getBoolean("subShow", false);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, unlike the apply() used for favourites.
	 */
	public void setsubShow(boolean is_show) {
		SharedPreferences settings = mCtx.getSharedPreferences(SHARE_CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("subShow", is_show);
		edit.commit();
	}
	
	/**
	 * A listener set after the connection is already up does not receive onConnected for that
	 * binding.
	 */
	public void setEventListener(OnEventListener listener) {
		mOnEventListener = listener;
		
		Log.d(TAG, "setEventListener:" + mOnEventListener);
	}
	
	/**
	 * Binds to an explicit component in another package; BIND_AUTO_CREATE creates the service if
	 * it is not running. Returns 0 once the bind request is accepted, or -1 if it is refused.
	 * mService is filled in later, asynchronously, by onServiceConnected.
	 */
	public int connect() {
		Log.d(TAG, "#DVBClient connect");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.melneren.dtv", "com.Evtatro.tvservice.tvservice"));
		boolean ret =  mCtx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);  
		if (ret)
		{
			mIsBound = true;
		}  
		
		if (ret)
			return 0;
		else {
			return -1;
		}
	}
	
	
	/**
	 * Does nothing and returns 0 unless bound, so a second call has no effect. The callback is
	 * unregistered first, while the binder is still usable, and only then is the service unbound.
	 */
	public int disconnect() {
		if (mIsBound)
		{
			Log.d(TAG, "disconnect");
			try {
				if (mService != null)
					mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
			}
			mCtx.unbindService(mConnection);
			mIsBound = false;
		}
		return 0;
	}
	
	//SetDVBMode 
	public int SetDVBMode(int DVB_C,int AutoMode)
	{
		try {
			return mService.SetDVBMode(DVB_C,AutoMode);
		} catch (RemoteException e) {
			return 0;
		}
	}
	//SetChannelScreenMode
	public int SetChannelScreenMode(int index,int xpos,int ypos)
	{
		try {
			return mService.SetChannelScreenMode(index,xpos,ypos);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * Null before onServiceConnected and again after onServiceDisconnected; the forwarding methods
	 * dereference it without checking.
	 */
	private Itvservice mService = null;
    public int createPipe(int flag)
	{
		try {
			return mService.createPipe(flag);
		} catch (RemoteException e) {
			return 0;
		}
	}
	
	/**
	 * Binder stub that the service calls back through; these calls arrive on a binder thread, not
	 * the main thread.
	 */
	private ItvserviceCallback mCallback = new ItvserviceCallback.Stub() {
		public void onEvt(DVBEvent evt) {
			if (mOnEventListener != null)
				mOnEventListener.onEvent(DVBClient.this, evt);
			else 
				onEvent(evt);
		}
	};
	
	/**
	 * Binding lifecycle: it stores the binder, registers mCallback, then notifies the listener.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {  
        // Called when the connection with the service is established  
        public void onServiceConnected(ComponentName className, IBinder service) {  
        	// Wraps the IBinder in the AIDL proxy; from here on the forwarding methods work.
        	mService = Itvservice.Stub.asInterface(service);  
            
        	try {
				// If registration throws, onConnected is skipped, but mService remains set.
				mService.registerCallback(mCallback);
				Log.d(TAG, "register : " +mCallback);
				
				if (mOnEventListener != null)
					mOnEventListener.onConnected(DVBClient.this);
			} catch (RemoteException e) {
			}
        }  
        
        // mIsBound stays true here, so disconnect() still unbinds; forwarded calls made meanwhile
        // hit a null mService.
        public void onServiceDisconnected(ComponentName className) {  
            // This is called when the connection with the service has been  
            // unexpectedly disconnected -- that is, its process crashed.  
            mService = null;  
        }  
  
		
    }; 
    protected OnEventListener mOnEventListener;
	/**
	 * Set only when bindService returns true, and cleared only in disconnect().
	 */
	private boolean mIsBound;
	private Context mCtx = null;

	private static DVBClient client;
	
}
