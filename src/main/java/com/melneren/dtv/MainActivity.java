/*
 * Runs a TV player screen for a USB tuner. It connects a DVBClient, opens the device on worker
 * threads, and routes open results, scan progress, signal state, battery level and recording ticks
 * through mUpdateUIHandler messages onto the UI thread. Playback goes through startPlay and
 * stopPlay, which use the hardware or the software GL surface according to the "share_hard_decode"
 * flag in the "config" preferences. mPageID records which overlay is showing: the control bars, a
 * fragment list, audio tracks, or a settings page. Each hide method acts only when mPageID matches
 * its own page. While a device is open, programBlockCheck polls the current programme's ratings
 * and pauses playback behind a rating dialog.
 */
package com.melneren.dtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.tvservice.tvservice;
import com.Evtatro.util.AssetsUtil;
import com.Evtatro.util.TVDimension;
import com.Evtatro.util.UsbDRV;
import com.melneren.dtv.view.RoundProgress;
import com.geniatech.dvbcodec.hwui.VideoGLSurfaceHWView;
import com.geniatech.dvbcodec.ui.VideoGLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the rating dialog's listener, so a correct password restarts playback. Acts as the
 * channel list's listener, so a picked channel is played and the EPG list can be opened from that
 * fragment.
 */
public class MainActivity extends Activity implements RatingDialog.RatingDialogListener, ChannelFragment.ChannelListListener {
	private static String					TAG	= "MainActivity";

	static {
		// Native decoder libraries are loaded when the class is initialised, so they are in place
		// before onCreate inflates the video surface views and creates the client.
		System.loadLibrary("DVBCodec");
		System.loadLibrary("DVBCodec34");
	}

	/**
	 * Values held by mPageID. PAGE_NULL means nothing is shown over the video and PAGE_BAR means
	 * only the control bars are shown. The other values name the overlay that the matching hide
	 * method checks before it tears anything down.
	 */
	private final int						PAGE_NULL								= 255;
	private final int						PAGE_SETTING							= 1;
	private final int						PAGE_SCAN								= 2;
	private final int						PAGE_SCAN_COUNTRIES						= 3;
	private final int						PAGE_SCAN_FREQS							= 4;
	private final int						PAGE_SCAN_START							= 5;
	private final int						PAGE_CHANNEL_LIST						= 6;
	private final int						PAGE_EPG								= 7;
	private final int						PAGE_BAR								= 8;
	private final int						PAGE_FAV_LIST							= 9;
	private final int						PAGE_MEDIA_LIST							= 10;
	private final int						PAGE_UPGRADE							= 11;
	private final int						PAGE_AUDIO_LIST							= 12;
	private final int						PAGE_ABOUT								= 13;
	private final int						PAGE_GUIDE								= 14;
	private final int						PAGE_PARENT_CONTROL						= 15;
	/**
	 * This action goes out as the PendingIntent broadcast when USB permission is requested in
	 * onResume. mBroadcastReceiver listens for it to learn whether permission was granted.
	 */
	private static final String				ACTION_USB_PERMISSION					= "com.android.example.USB_PERMISSION";
	/**
	 * mBroadcastReceiver handles this action by asking the media fragment to show its dialog with
	 * type 0 and the received "media_name".
	 */
	public static final String				ACTION_MEDIA_DELETE						= "com.geniatech.padtv.media.delete";
	/**
	 * Fling limits used by onFling. The horizontal travel must exceed SWIPE_MIN_DISTANCE, the
	 * vertical drift must stay under SWIPE_MAX_OFF_PATH, and the horizontal speed must exceed
	 * SWIPE_THRESHOLD_VELOCITY.
	 */
	private static final int				SWIPE_MIN_DISTANCE						= 100;
	private static final int				SWIPE_THRESHOLD_VELOCITY				= 10;
	private static final int				SWIPE_MAX_OFF_PATH						= 100;
	/**
	 * Message codes for mUpdateUIHandler. A code with no case of its own, such as MSG_EPG_UPDATED,
	 * falls to the default branch, which only hides the encryption tip.
	 */
	private final int						MSG_UPDATE_ENERGY						= 1;
	private final int						MSG_HIDE_BAR							= 2;
	private final int						MSG_NEW_VERSION							= 4;
	private final int						MSG_UPDATE_ERROR						= 5;
	private final int						MSG_UPDATE_SCAN							= 6;
	private final int						MSG_NEW_CHANNEL							= 7;
	private final int						MSG_SCAN_FINISHED						= 8;
	private final int						MSG_EPG_UPDATED							= 9;
	private final int						MSG_SIGNAL_QUALITY						= 10;
	private final int						MSG_UPDATE_RECORD						= 11;
	private final int						MSG_NO_SIGNAL							= 12;
	private final int						MSG_UPDATE_MEDIA_LIST					= 13;
	private final int						MSG_HIDE_VOLUME							= 14;
	private final int						MSG_DEVICE_INIT_PROGRESS				= 15;
	private final int						MSG_OPEN_DEVICE							= 16;
	private final int						MSG_RE_OPEN_DEVICE						= 17;
	private final int						MSG_HIDE_ENCRYPTION						= 18;

	/**
	 * Names used with the private "config" SharedPreferences file. The picture-size and
	 * hard-decode flags default to false when absent. The first-run flag defaults to true until
	 * initGuideView writes false.
	 */
	private final String					SHARE_FILE								= "config";
	private final String					SHARE_COUNTRY							= "share_country";
	private final String					SHARE_FREQ								= "share_freq";
	private final String					SHARE_FIRST_RUN							= "first_run";
	private final String					SHARE_PICTURE_SIZE						= "picture_size";
	private final String					SHARE_HARD_DECODE						= "share_hard_decode";
	private final String					SHARE_PARENT_CONTROL					= "parent_control";

	/**
	 * Aspect modes in the order the screen-mode button cycles them: 4:3, 16:9, 16:10, full screen,
	 * then back to 4:3. The same numbers are sent to and read back from
	 * DVBClient.SetChannelScreenMode.
	 */
	private final int						SCREEN_MODE_4_3							= 1;
	private final int						SCREEN_MODE_16_9						= 2;
	private final int						SCREEN_MODE_16_10						= 3;
	private final int						SCREEN_MODE_FULL_SCREEN					= 4;
	private final int						TOKEN_FULL_EPG							= 1;
	private final int						TOKEN_NOW_EPG							= 2;
	private final int						TOKEN_NEXT_EPG							= 3;

	/**
	 * checkProgramBlock compares getdvbInfo() with the literal 1, which is the value given to
	 * DVB_ATSC here.
	 */
	private final int						DVB_DVBS								= 0;
	private final int						DVB_ATSC								= 1;
	private final int						DVB_DVBT								= 2;
	private final int						DVB_DVBC								= 3;
	private final int						DVB_CLEAR_QAM							= 4;

	private LayoutInflater					mLayoutInflater							= null;
	private RelativeLayout					mLayoutControlbar;
	private LinearLayout					mLayoutLeftbar;
	private LinearLayout					mLayoutRightbar;
	private LinearLayout					mLayoutNoDevice;
	private LinearLayout					mLayoutNoSignal;
	private LinearLayout					mLayoutRecord;
	private LinearLayout					mLayoutSetting;
	private RelativeLayout					mLayoutSettingContent;
	private RelativeLayout					mLayoutSettingList;
	private LinearLayout					mLayoutAudio;
	private RelativeLayout					mLayoutVolume;
	private RelativeLayout					mLayoutGuide;

	private GestureDetector					mGestureDetector;
	private SettingAdapter					mAdapterSetting;
	private ArrayList<HashMap<String, Object>>		mArraySetting;

	private ImageView						mImageLoad;
	private ImageView						mImageLoading;
	private ImageView						mImageChannelLogo;
	private ImageView						mImageFav;
	private ImageView						mImageRecord;

	private TextView						mTextEncryptionTip;
	private TextView						mTextChannelName;
	private TextView						mTextFirstEPG;
	private TextView						mTextSecondEPG;
	private TextView						mTextRecord;
	private TextView						mTextTime;

	private ImageView						mImageFM;

	private ImageView						mImageEnergy;
	private ImageView						mImageSignal;

	private Button							mBtnGuide;
	private Button							mBtnRecord;
	private Button							mBtnAdjustPicture;
	private ImageView						mBtnEPG;
	private ImageView						mBtnChannelList;
	private ImageView						mBtnScreenMode;
	private ImageView						mBtnAudio;
	private ImageView						mBtnMedia;
	private ImageView						mBtnShare;
	private ImageView						mBtnSetting;
	private ProgressBar						mInitProgressBar;
	private RoundProgress					mInitRoundProgress;
	private ImageView						mImageNull;

	private ListView						mListSetting;
	private Button							mBtnAudioTrack0;
	private Button							mBtnAudioTrack1;
	private Button							mBtnAudioTrack2;
	private Button							mBtnAudioTrack3;

	private ImageView						mImageAudioDiv1;
	private ImageView						mImageAudioDiv2;
	private ImageView						mImageAudioDiv3;

	// Volume
	private ImageView						mImageVolume;
	private TextView						mTextVolume;

	private RelativeLayout					progressLayout;
	private TextView						progressTxt;
	private boolean							mVideoGLSurfaceViewIsPlaying			= false;
	private Context							mContext;
	VideoGLSurfaceHWView					mVideoHWGLSurfaceView;

	VideoGLSurfaceView						mVideoGLSurfaceView;
	SharedPreferences						m_Last;
	private AnimationDrawable				mAnimationLoading;
	private ScanFragment					mScanFregment;
	private AboutFragment					mAboutFragment;
	private ParentControlFragment			mPGFregment;
	private TVDimension						mTVDim;
	private RatingDialog					ratingDialog;
	/**
	 * Runs programBlockCheck on the main thread. initShow posts it, it reposts itself every 2
	 * seconds, and onPause removes it.
	 */
	private Handler							checkBlockHandler = new Handler();
	private boolean							m_bIsPlaying							= false;
	/**
	 * Holds the one overlay currently shown. Show methods set it and the hide methods compare
	 * against it, so a hide call for a page that is not current does nothing.
	 */
	private int								mPageID									= PAGE_NULL;

	/**
	 * Read from the USB driver in onResume. It picks the settings list variant and decides whether
	 * device-init progress events reach the UI.
	 */
	private int								current_Device_ProductId				= 0;
	private boolean							isDayChanged							= false;
	private boolean							bIsChangeCode							= false;

	public AssetsUtil						mAssetsUtil;
	/**
	 * muteVolume flips this before applying it. Because it starts as true, the first call unmutes
	 * the music stream.
	 */
	private boolean							isMute									= true;
	/**
	 * Set just before the share chooser opens, so the onPause that follows keeps the device open
	 * and playing. onPause clears it again.
	 */
	private boolean							isPIP									= false;

	/**
	 * Delay in milliseconds before the control bar and the volume indicator hide themselves.
	 */
	private int								TIMEOUT									= 3000;


	/**
	 * Set once an open_device result other than 100 is handled. It gates the detach teardown and
	 * MSG_NO_SIGNAL handling.
	 */
	private boolean							mIsConnected							= false;
	/**
	 * True when the current channel has Video_pid 0. MSG_NO_SIGNAL uses it to bring the radio
	 * image back when the signal returns.
	 */
	private boolean							mIsRaido								= false;
	private boolean							mIsRecord								= false;
	/**
	 * True while a USB permission request is pending. onResume then skips connect, and the
	 * permission broadcast clears the flag and connects instead.
	 */
	private boolean							mIsShowPermission						= false;
	/**
	 * Wall-clock start of the current recording in milliseconds, or 0 when not recording.
	 * MSG_UPDATE_RECORD measures elapsed time from it.
	 */
	private long							mRecordTime								= 0;
	private int								mScreenMode								= SCREEN_MODE_4_3;
	/**
	 * Last result of checkProgramBlock. Playback is stopped or restarted only when a new result
	 * differs from this one.
	 */
	private boolean							programBlocked							= false;
	/**
	 * logcat child process started in onCreate that writes to a file in the app's files directory.
	 * onDestroy ends it.
	 */
	private Process							mLogcat;


	public DVBClient						mDVBClient								= null;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Turning the screen off finishes the
	 * activity.
	 */
	private BroadcastReceiver				mScreenReceiver							= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.d(TAG, "screen off");
				finish();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Log.d(TAG, "screen on");
			}
		}

	};
	/**
	 * Registered in onResume and unregistered in onPause, so battery, USB and media-delete events
	 * are handled only while the activity is in the foreground.
	 */
	private BroadcastReceiver	mBroadcastReceiver		= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Battery percentage uses integer math: level 45 on scale 50 gives 100*45/50 = 90.
				// A missing level extra gives 0 and a missing scale falls back to 100.
				int level = 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				String str = level + "%";

				Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_ENERGY);
				msg.obj = str;
				msg.arg1 = level;
				mUpdateUIHandler.sendMessage(msg);
				return;
			}

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				Log.d(TAG, intent.toString());
				// Stops the stream and closes the device only if one was open. The screen is reset
				// and the activity finishes in either case.
				if (true == mIsConnected) {
					mIsConnected = false;
					stopPlay();
					mDVBClient.close_device();
				}
				hideAllViews();
				hideBar();
				mLayoutNoDevice.setVisibility(View.VISIBLE);
				mLayoutNoSignal.setVisibility(View.GONE);
				mImageFM.setVisibility(View.GONE);
				mInitProgressBar.setVisibility(View.GONE);
				mInitRoundProgress.setVisibility(View.GONE);
				finish();
				return;
			}

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
				UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				boolean hasPerm = usbManager.hasPermission(usbDevice);
				Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED hasPermission" + hasPerm);
				// Without permission the attach is ignored here. Permission is requested from
				// onResume instead.
				if (hasPerm == false) {
					return;
				}
				boolean isConnected = mIsConnected; 
				Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED " + isConnected);
				if (isConnected == false) {
					// open_device runs off the UI thread. Its result comes back as
					// MSG_RE_OPEN_DEVICE for reInitShow, where 100 is treated as no device.
					new Thread(new Runnable() {

						@Override
						public void run() {
							int ret = mDVBClient.open_device();
							Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED " + ret);
							Message msg = new Message();
							msg.what = MSG_RE_OPEN_DEVICE;
							msg.arg1 = ret;
							mUpdateUIHandler.sendMessage(msg);
						}
					}).start();
				}
				return;
			}
			if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
				return;
			}
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_DETACHED");
				return;
			}
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_PERMISSION");
				// Clearing the pending flag lets a later onResume request permission again and
				// call connect itself.
				mIsShowPermission = false;
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				// On grant this does what onResume does when no request is pending. onConnected
				// then opens the device.
				if (permission) {
					mDVBClient.connect();
					mDVBClient.setEventListener(mEventListener);
				}
				Log.d(TAG, "ACTION_USB_PERMISSION permission=" + permission);
				return;
			}
			if (ACTION_MEDIA_DELETE.equals(intent.getAction())) {
				String name;
				name = intent.getStringExtra("media_name");
				Log.d(TAG,"ACTION_MEDIA_DELETE name="+name);
				Bundle data = new Bundle();
				data.putInt("type", 0);
				data.putString("media_name", intent.getStringExtra("media_name"));
				// The media fragment is declared in the layout, so it is found by id rather than
				// added by a transaction.
				MediaFragment mediaFragment = (MediaFragment) getFragmentManager().findFragmentById(R.id.fragment_media);
				mediaFragment.showDialog(data);
			}
		}
	};

	/**
	 * One listener serves every button and both video views. It dispatches on the id of the
	 * clicked view.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnSetting.getId()) {
				hideBar();
				initSettingView();
			} else if (v.getId() == mBtnChannelList.getId()) {
				hideBar();
				initChannelList(PAGE_CHANNEL_LIST);
			} else if (v.getId() == mBtnEPG.getId()) {
				hideBar();
				initEPGList();
			} else if (v.getId() == mBtnScreenMode.getId()) {
				// Each press moves to the next aspect mode and stores it through
				// SetChannelScreenMode with 1 as the second argument. onSize reads the stored
				// value back with (0, 0) and reapplies it.
				int currentIndex = mDVBClient.getCurrentChannelIndex();
				switch (mScreenMode) {
				case SCREEN_MODE_4_3:
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					mDVBClient.SetChannelScreenMode(currentIndex, 1, SCREEN_MODE_16_9);
					Resize_Video(16, 9);
					break;
				case SCREEN_MODE_16_9:
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
					mDVBClient.SetChannelScreenMode(currentIndex, 1, SCREEN_MODE_16_10);
					Resize_Video(16, 10);
					break;
				case SCREEN_MODE_16_10:
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					mDVBClient.SetChannelScreenMode(currentIndex, 1, SCREEN_MODE_FULL_SCREEN);
					// A (0, 0) ratio makes Resize_Video fill the whole parent.
					Resize_Video(0, 0);
					break;
				case SCREEN_MODE_FULL_SCREEN:
					mScreenMode = SCREEN_MODE_4_3;
					mDVBClient.SetChannelScreenMode(currentIndex, 1, SCREEN_MODE_4_3);
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);
					break;
				default:
					break;
				}
				// showBar also restarts the auto-hide timer, so the bar stays up for TIMEOUT after
				// each press.
				showBar();
			} else if (v.getId() == mBtnAdjustPicture.getId()) {
				Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>>>>mBtnAdjustPicture>");
				SharedPreferences sharedPre = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
				SharedPreferences.Editor editor = null;
				// Flips the stored picture-size flag and passes the new state to TestPictureSize
				// on the active decoder view: 1 when switching to the small size, 0 when switching
				// back.
				Boolean pictureSize = sharedPre.getBoolean(SHARE_PICTURE_SIZE, false);
				if (!pictureSize) {
					Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
					if (hard_decode) {
						mVideoHWGLSurfaceView.TestPictureSize(1);
					} else {
						mVideoGLSurfaceView.TestPictureSize(1);
					}
					editor = sharedPre.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, true);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
				} else {
					Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
					if (hard_decode) {
						mVideoHWGLSurfaceView.TestPictureSize(0);
					} else {
						mVideoGLSurfaceView.TestPictureSize(0);
					}
					editor = sharedPre.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, false);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
				}

				Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
				// Both views are hidden first and then only the view for the current decode flag
				// is shown, so exactly one surface is visible after the toggle.
				if (hard_decode) {
					mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
					mVideoHWGLSurfaceView.setVisibility(View.INVISIBLE);
					mVideoHWGLSurfaceView.setVisibility(View.VISIBLE);
				} else {
					mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
					mVideoHWGLSurfaceView.setVisibility(View.INVISIBLE);
					mVideoGLSurfaceView.setVisibility(View.VISIBLE);
				}

			} else if (v.getId() == mBtnRecord.getId()) {
				// Toggles recording. Stopping cancels the elapsed-time ticker and tells the client
				// to stop. Starting records the start time, schedules the first tick one second
				// later and starts the client recording.
				if (mIsRecord) {
					mIsRecord = false;
					mRecordTime = 0;
					mBtnRecord.setBackgroundResource(R.drawable.btn_record_default);
					mTextRecord.setText("");
					mLayoutRecord.setVisibility(View.INVISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mDVBClient.stopRecord();
				} else {
					mIsRecord = true;
					mRecordTime = System.currentTimeMillis();
					mBtnRecord.setBackgroundResource(R.drawable.btn_record_active);
					mLayoutRecord.setVisibility(View.VISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD, 1000);
					Date date = new Date(mRecordTime);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
					String dateString = sdf.format(date);
					// The recording goes into the app's external cache directory as
					// "PADTV_HD_media-" plus the start time in yyyy-MM-dd-HHmmss form and the
					// ".ts" extension.
					String path = mContext.getExternalCacheDir().getPath()+ File.separator;
					Log.d(TAG,"======path===="+path);
					path = path + "PADTV_HD_media" + "-" + dateString  + ".ts";
					Log.d(TAG,"======path===="+path);

					// The Uri is built only for the log line. The plain path is what reaches
					// startRecord.
					Uri uri = Uri.fromFile(new File(path));
					Log.d(TAG,"======path===="+uri.getPath());
					mDVBClient.startRecord(path);
				}
			} else if (v.getId() == mBtnMedia.getId()) {
				hideBar();
				initMediaList();
			} else if (v.getId() == mBtnShare.getId()) {
				// The bar is hidden without animation, and isPIP makes the onPause caused by the
				// chooser keep the stream running.
				directHideBar();
				isPIP = true;
				showShare();
			} else if (v.getId() == mBtnAudio.getId()) {
				initAudioList();
			} else if (mBtnAudioTrack0 != null && v.getId() == mBtnAudioTrack0.getId()) {
				// Switching audio track stops playback, selects track 0 to 3 in the client and
				// restarts the current channel so the new track takes effect.
				stopPlay();
				mDVBClient.set_channel_audiolist(0);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack1 != null && v.getId() == mBtnAudioTrack1.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(1);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack2 != null && v.getId() == mBtnAudioTrack2.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(2);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack3 != null && v.getId() == mBtnAudioTrack3.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(3);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnGuide != null && v.getId() == mBtnGuide.getId()) {
				// The guide's button leads into a first scan. initSettingView must run first,
				// because it assigns mLayoutSettingContent, which initScanView fills with the scan
				// fragment.
				hideGuideView();
				initSettingView();
				initScanView();
			}
		}
	};

	/**
	 * Client callbacks do no UI work themselves. Each result is turned into a mUpdateUIHandler
	 * message.
	 */
	DVBClient.OnEventListener	mEventListener							= new DVBClient.OnEventListener() {

																			public void onConnected(DVBClient client) {

																				// Opening the device blocks, so it runs on a new
																				// thread. The result reaches initShow through
																				// MSG_OPEN_DEVICE.
																				new Thread(new Runnable() {
																					public void run() {
																						int nRet = mDVBClient.open_device();
																						Log.i(TAG, "open_device ret = " + nRet);

																						Message msg = new Message();
																						msg.arg1 = nRet;
																						msg.what = MSG_OPEN_DEVICE;

																						mUpdateUIHandler.sendMessage(msg);
																					}
																				}).start();
																			}

																			public void onEvent(
																					DVBClient client,
																					DVBEvent event) {
																				Message msg;
																				int type = event.type;
																				Log.d(TAG, "=============type=================" + type);
																				switch (type) {
																				// Each channel found during a scan triggers a
																				// refresh of the scan fragment's channel count from
																				// getChannelSize.
																				case tvservice.MSG_FOUND_CHANNEL:
																					msg = mUpdateUIHandler
																							.obtainMessage(MSG_NEW_CHANNEL);
																					msg.arg1 = event.value;
																					msg.obj = event.msg;
																					mUpdateUIHandler.sendMessage(msg);
																					break;
																				case tvservice.MSG_FOUND_SIGNAL:
																					// The event value is forwarded as arg1. The handler
																					// acts on 0 (no signal), 1 (signal back) and 5 (no
																					// device).
																					msg = mUpdateUIHandler.obtainMessage(MSG_NO_SIGNAL);
																					msg.arg1 = event.value;
																					mUpdateUIHandler.sendMessage(msg);
																					break;
																				case tvservice.MSG_TIMESHIFT_READY:
																					break;
																				case 78:
																					// device init progress is only shown for these products
																					if (current_Device_ProductId == 42642
																							|| current_Device_ProductId == 10368
																							|| current_Device_ProductId == 54930
																							|| current_Device_ProductId == 59025
																							|| current_Device_ProductId == 59026) {
																						// The value is shown as init progress only while it
																						// is between 1 and 99. Any other value hides the
																						// progress view.
																						msg = mUpdateUIHandler
																								.obtainMessage(MSG_DEVICE_INIT_PROGRESS);
																						msg.arg1 = event.value;
																						mUpdateUIHandler.sendMessage(msg);
																					}
																					break;
																				default:
																					// message format: "<frequency>;<progress>"
																					String[] fields = event.msg
																							.split(";");
																					// For a message "474000;37", the frequency is
																					// "474000" and the progress is 37. fields[1] must
																					// exist and hold an integer, or split and parseInt
																					// throw here.
																					String frequency = fields[0];
																					int progress = Integer.parseInt(fields[1]);
																					Log.d(TAG, "==progress=" + frequency + ","
																							+ progress);
																					// A progress of 101 or more ends the scan and does
																					// not update the progress bar.
																					if (progress >= 101) {
																						mUpdateUIHandler
																								.sendEmptyMessage(MSG_SCAN_FINISHED);
																						return;
																					}
																					Message scanMessage = mUpdateUIHandler
																							.obtainMessage(MSG_UPDATE_SCAN);
																					scanMessage.arg1 = progress;
																					String scanText = String.format(
																							getString(R.string.start_scan_freq),
																							frequency);
																					Log.d(TAG,
																							"=========scanText==="
																									+ scanText);
																					scanMessage.obj = scanText;
																					mUpdateUIHandler.sendMessage(scanMessage);
																				}

																			}
																		};
	/**
	 * onScroll decides whether the current gesture is horizontal (isX) or vertical. onFling uses
	 * horizontal gestures to change channel, and vertical scrolling changes the volume.
	 */
	private GestureDetector.OnGestureListener	mGestureListener	= new GestureDetector.OnGestureListener() {
																		private boolean	isDirection	= false;
																		private boolean	isX			= false;			// isX=true.X isX=false.Y

																		// A tap toggles the bar between PAGE_BAR and
																		// PAGE_NULL. On any other page it closes the open
																		// lists and the settings view and shows the bar.
																		public boolean onDown(MotionEvent e) {
																			int id = mPageID;
																			switch (id) {
																			case PAGE_BAR:
																				hideBar();
																				break;
																			case PAGE_NULL:
																				showBar();
																				break;
																			default:
																				hideChannelList();
																				hideEPGList();
																				hideAudioList();
																				hideMediaList();
																				hideSettingView();
																				showBar();
																				break;
																			}
																			return true;
																		}

																		// Example: a fling from x=500 to x=350 with 40 px
																		// vertical drift and velocityX -800 passes both
																		// limits. The 150 px leftward travel exceeds 100, so
																		// changeChannel(-1) plays the previous channel.
																		public boolean onFling(
																				MotionEvent e1,
																				MotionEvent e2,
																				float velocityX,
																				float velocityY) {

																			// Vertical gestures, as judged by the preceding
																			// scroll, never change channel.
																			isDirection = false;
																			if (!isX)
																				return false;

																			if (e1 == null) {
																				return false;
																			}
																			if (e2 == null) {
																				return false;
																			}
																			Log.d(TAG, "Y ="
																					+ Math.abs(e1.getY()
																							- e2.getY()));
																			if ((Math.abs(e1.getY()
																					- e2.getY()) < SWIPE_MAX_OFF_PATH)
																					&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
																				if (e1.getX()
																						- e2.getX() > SWIPE_MIN_DISTANCE) {
																					Log.d(TAG, "onFling left");
																					changeChannel(-1);
																				} else if (e2.getX()
																						- e1.getX() > SWIPE_MIN_DISTANCE) {
																					Log.d(TAG, "onFling right");
																					changeChannel(1);
																				}
																			}
																			return false;
																		}

																		public void onLongPress(MotionEvent e) {
																			Log.d(TAG, "onLongPress");
																		}

																		public boolean onScroll(
																				MotionEvent e1,
																				MotionEvent e2,
																				float distanceX,
																				float distanceY) {
																			// The float ratio is at least 1 when the horizontal
																			// movement dominates. If distanceY is 0 the ratio is
																			// Infinity and counts as horizontal. If both
																			// distances are 0 the ratio is NaN, so neither
																			// branch runs and isX keeps its previous value.
																			if (!isDirection) {
																				if (Math.abs(distanceX)
																						/ Math.abs(distanceY) >= 1) {
																					isX = true;
																				} else if (Math.abs(distanceY) > 5) {
																					isX = false;
																				}
																			}
																			if (isX)
																				return false;
																			// distanceY is positive when the finger moves up, so
																			// moving up raises the volume and moving down lowers
																			// it. The float is truncated to int before
																			// adjustVolume tests its parity.
																			adjustVolume((int) distanceY);
																			return false;
																		}

																		public void onShowPress(MotionEvent e) {
																			Log.d(TAG, "onShowPress");
																		}

																		public boolean onSingleTapUp(
																				MotionEvent e) {
																			Log.d(TAG, "onShowPress");
																			return false;
																		}
																	};

	/**
	 * Runs every 2 seconds while a device is open. It stops playback and shows the rating dialog
	 * when the current programme becomes blocked, and restarts the current channel when it stops
	 * being blocked.
	 */
	private Runnable programBlockCheck = new Runnable() {
		@Override
		public void run() {
			boolean blocked = checkProgramBlock();
			Log.d(TAG, "===bool==" + blocked + "programBlocked" + programBlocked);
			if (programBlocked != blocked) {
				programBlocked = blocked;
				if (programBlocked) {
					stopPlay();
					showRatingDialog();
				} else {
					startPlay(mDVBClient.getCurrentChannelIndex());
				}
			}
			checkBlockHandler.postDelayed(this, 2000);
		}
	};

	@Override
	public void onDestroy() {
		Log.d(TAG, "===onDestroy");
		unregisterReceiver(mScreenReceiver);
		if (mLogcat != null)
			mLogcat.destroy();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Deletes the previous log file, clears the log buffer with "logcat -c" and starts a
		// logcat process writing to the file. An IOException skips the capture and startup
		// continues.
		try {
			String strLoglocation = new File(getFilesDir(), "logcat.txt")
					.getAbsolutePath();
			File logFile = new File(strLoglocation);
			if (logFile.exists()) {
				logFile.delete();
			}
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
			mLogcat = Runtime.getRuntime().exec(
					new String[] { "logcat", "-f", strLoglocation });

		} catch (IOException e) {
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		Log.d(TAG,"====onCreate===");
		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mTextEncryptionTip = (TextView) findViewById(R.id.encryption_tip);
		mImageLoading = (ImageView) findViewById(R.id.image_loading);
		mVideoGLSurfaceView = (VideoGLSurfaceView) findViewById(R.id.videoGLSurfaceViewID);
		// Both video views share the same touch and click listeners. Only the view that matches
		// the decode flag is visible at a time.
		mVideoGLSurfaceView.setOnTouchListener(mTouchListener);
		mVideoGLSurfaceView.setOnClickListener(mClickListener);
		mVideoGLSurfaceView.setEventListener(mOnEventListener);
		mVideoGLSurfaceView.setLongClickable(true);
		mVideoHWGLSurfaceView = (VideoGLSurfaceHWView) findViewById(R.id.videoHWGLSurfaceViewID);
		mVideoHWGLSurfaceView.setOnTouchListener(mTouchListener);
		mVideoHWGLSurfaceView.setOnClickListener(mClickListener);
		mVideoHWGLSurfaceView.setEventListener(mOnHWEventListener);
		mVideoHWGLSurfaceView.setLongClickable(true);
		mLayoutControlbar = (RelativeLayout) findViewById(R.id.control_bar);
		mLayoutLeftbar = (LinearLayout) findViewById(R.id.left_bar);
		mLayoutRightbar = (LinearLayout) findViewById(R.id.right_bar);
		mLayoutNoDevice = (LinearLayout) findViewById(R.id.layout_no_device);
		mLayoutNoSignal = (LinearLayout) findViewById(R.id.layout_no_signal);
		mImageLoad = (ImageView) findViewById(R.id.image_load);
		mImageFM = (ImageView) findViewById(R.id.image_radio);
		mTextChannelName = (TextView) findViewById(R.id.text_channelname);
		mTextFirstEPG = (TextView) findViewById(R.id.text_firstepg);
		mTextSecondEPG = (TextView) findViewById(R.id.text_secondepg);
		mTextTime = (TextView) findViewById(R.id.text_time);
		mImageChannelLogo = (ImageView) findViewById(R.id.image_channelImage);
		mImageFav = (ImageView) findViewById(R.id.image_favorite);
		mImageEnergy = (ImageView) findViewById(R.id.image_energy);
		mImageSignal = (ImageView) findViewById(R.id.image_signal);

		mBtnRecord = (Button) findViewById(R.id.button_record);
		mBtnRecord.setOnClickListener(mClickListener);
		mBtnEPG = (ImageView) findViewById(R.id.button_epg);
		mBtnEPG.setOnClickListener(mClickListener);
		mBtnChannelList = (ImageView) findViewById(R.id.button_channellist);
		mBtnChannelList.setOnClickListener(mClickListener);
		mBtnScreenMode = (ImageView) findViewById(R.id.button_screenmode);
		mBtnScreenMode.setOnClickListener(mClickListener);
		mScreenMode = SCREEN_MODE_4_3;
		mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
		mBtnAudio = (ImageView) findViewById(R.id.button_audio);
		mBtnAudio.setOnClickListener(mClickListener);
		mBtnMedia = (ImageView) findViewById(R.id.button_media);
		mBtnMedia.setOnClickListener(mClickListener);
		mBtnShare = (ImageView) findViewById(R.id.button_share);
		mBtnShare.setOnClickListener(mClickListener);
		mBtnSetting = (ImageView) findViewById(R.id.button_setting);
		mBtnSetting.setOnClickListener(mClickListener);
		mBtnAdjustPicture = (Button) findViewById(R.id.button_adjust_picture);
		mBtnAdjustPicture.setOnClickListener(mClickListener);

		mLayoutRecord = (LinearLayout) findViewById(R.id.layout_record);
		mImageRecord = (ImageView) findViewById(R.id.image_record);
		mTextRecord = (TextView) findViewById(R.id.text_record);

		mLayoutVolume = (RelativeLayout) findViewById(R.id.layout_volume);
		mImageVolume = (ImageView) findViewById(R.id.image_volume);
		mTextVolume = (TextView) findViewById(R.id.text_volume);

		progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		progressTxt = (TextView) findViewById(R.id.progress_txt);
		mInitProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mInitRoundProgress = (RoundProgress) findViewById(R.id.rp1);
		mImageNull = (ImageView) findViewById(R.id.image_null);

		mGestureDetector = new GestureDetector(this, mGestureListener);


		// Without mounted external storage, startup stops here. The asset data, the DVBClient, the
		// stored picture size, the system-bar hiding and the screen receiver are all skipped.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return;
		String path = getFilesDir().getAbsolutePath();
		Log.d(TAG, "path=" + savedInstanceState);
		mAssetsUtil = new AssetsUtil(this, path);
		mAssetsUtil.initAssetsResource();
		mAssetsUtil.initCountryList();
		// Loads the settings list variant 2 by default. onResume reloads variant 1 or 2 once the
		// USB product id is known.
		mAssetsUtil.initSettingList(2);
		mAssetsUtil.initPGList();

		mDVBClient = new DVBClient(this);

		// Applies the stored picture size to the active decoder view at startup and sets the
		// matching button image.
		Boolean pictureSize = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_PICTURE_SIZE, false);
		if (!pictureSize) {
			Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
			if (hard_decode) {
				mVideoHWGLSurfaceView.TestPictureSize(0);
			} else {
				mVideoGLSurfaceView.TestPictureSize(0);
			}
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
		} else {
			Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
			if (hard_decode) {
				mVideoHWGLSurfaceView.TestPictureSize(1);
			} else {
				mVideoGLSurfaceView.TestPictureSize(1);
			}
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
		}
		hidNavigationbar();
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenReceiver, screenStatusIF);
	}

	/**
	 * Fits a w:h frame inside the id_Fulscreen parent and centres it. For a 1920x1200 parent at
	 * 4:3, 1920*3 > 1200*4, so the width becomes 1200*4/3 = 1600 and the height stays 1200. At
	 * 16:9 the test fails, so the height becomes 1920*9/16 = 1080 and the width stays 1920. w or h
	 * of 0 keeps the full parent size. Before layout the parent reports 0x0.
	 */
	private void Resize_Video(int w, int h) {
		
		RelativeLayout lay=(RelativeLayout)findViewById(R.id.id_Fulscreen);
		int ParentWitdth=lay.getWidth();
		int ParentHeight=lay.getHeight();
		int WidthTemp,HeightTemp;

		WidthTemp = ParentWitdth;
		HeightTemp = ParentHeight;
		if((w!=0)&&(h!=0))
		{
			if((ParentWitdth*h)>(ParentHeight*w))
			{
				WidthTemp = ParentHeight*w/h;			
			}
			else
			{
				HeightTemp = ParentWitdth*h/w;
			}
			
		}
		// Only the visible decoder view is resized. The other view keeps its old layout params
		// until it is resized while active.
		Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
		if (hard_decode) {
			ViewGroup.LayoutParams params = mVideoHWGLSurfaceView.getLayoutParams();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
			lp.height = HeightTemp;
			lp.width = WidthTemp;
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mVideoHWGLSurfaceView.setLayoutParams(params);
			
		} else {
			ViewGroup.LayoutParams params = mVideoGLSurfaceView.getLayoutParams();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
			lp.height = HeightTemp;
			lp.width = WidthTemp;
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mVideoGLSurfaceView.setLayoutParams(params);
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Receivers and the block poll stop while the activity is in the background.
		unregisterReceiver(mBroadcastReceiver);
		checkBlockHandler.removeCallbacks(programBlockCheck);
		hideAllViews();
		// Unless the share chooser caused the pause, playback stops and the device and client
		// connection are released. onResume connects again.
		if (!isPIP) {
			stopPlay();
			mDVBClient.close_device();
			mDVBClient.disconnect();
		}
		isPIP = false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// One receiver handles battery, USB attach and detach, accessory, permission and
		// media-delete broadcasts.
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		batteryFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		batteryFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		batteryFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		batteryFilter.addAction(ACTION_USB_PERMISSION);
		batteryFilter.addAction(ACTION_MEDIA_DELETE);
		registerReceiver(mBroadcastReceiver, batteryFilter);

		UsbDRV usbDrv = new UsbDRV(mContext);
		UsbDevice usbDevice = usbDrv.UsbDrv_getDevice();

		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Asks for USB permission only if a device is present, permission is missing, and no
		// request is already pending. The answer arrives as ACTION_USB_PERMISSION.
		if ((usbDevice != null) && !(usbManager.hasPermission(usbDevice)) && (!mIsShowPermission)) {
			mIsShowPermission = true;
			usbManager.requestPermission(usbDevice,
					PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
		}

		current_Device_ProductId = usbDrv.UsbDrv_GetProductId();

		// One product id selects settings list variant 1. Every other id, including 0 when no
		// device is found, selects variant 2.
		if (current_Device_ProductId == 42625) {
			mAssetsUtil.initSettingList(1);
		} else {
			mAssetsUtil.initSettingList(2);
		}

		// When a permission request is pending, connect waits for the grant broadcast.
		if (!mIsShowPermission) {
			mDVBClient.connect();
			mDVBClient.setEventListener(mEventListener);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	/**
	 * All UI updates from the broadcast receiver, the client callbacks and the worker threads are
	 * funnelled through this handler on the main thread.
	 */
	Handler mUpdateUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_ENERGY:
				updateEnergyImage(msg.arg1);
				break;
			case MSG_HIDE_ENCRYPTION:
				mTextEncryptionTip.setVisibility(View.GONE);
				break;
			case MSG_DEVICE_INIT_PROGRESS:
				int progress = msg.arg1;
				// Two progress displays are used. While the startup load image is visible
				// (initShow hides it), progress shows in the bar layout with a percent label.
				// Afterwards it shows in the round progress view. Values 1 to 99 show progress,
				// and 0 or 100 and above hide it.
				if (mImageLoad.getVisibility() == View.VISIBLE) {
					if ((progress > 0) && (progress < 100)) {
						if (progressLayout.getVisibility() != View.VISIBLE) {
							progressLayout.setVisibility(View.VISIBLE);
							mImageNull.setVisibility(View.VISIBLE);
						}

						mInitProgressBar.setProgress(progress);
						progressTxt.setText(progress + "" + "%");
					} else {
						if (progressLayout.getVisibility() == View.VISIBLE) {
							progressLayout.setVisibility(View.GONE);
							mImageNull.setVisibility(View.GONE);
						}
					}
				} else {

					if ((progress > 0) && (progress < 100)) {
						if (mInitRoundProgress.getVisibility() != View.VISIBLE) {
							mInitRoundProgress.setVisibility(View.VISIBLE);
							mImageNull.setVisibility(View.VISIBLE);
						}

						mInitRoundProgress.setProgerss(progress);
					} else {
						if (mInitRoundProgress.getVisibility() == View.VISIBLE) {
							mInitRoundProgress.setVisibility(View.GONE);
							mImageNull.setVisibility(View.GONE);
						}
					}

				}
				break;
			case MSG_HIDE_VOLUME:
				hideVolume();
				break;
			case MSG_NO_SIGNAL:
				Log.d(TAG, "MSG_NO_SIGNAL " +msg.arg1);
				// Signal events are ignored until a device has been opened successfully.
				if (!mIsConnected)	break;
				// The visibility guards make a repeated event a no-op. Case 1 hides the no-signal
				// view and brings back the radio image for radio channels. Case 5 shows the
				// no-device view. Case 0 shows the no-signal view.
				switch (msg.arg1) {
				case 1:
					if (mLayoutNoSignal.getVisibility() != View.VISIBLE)
						break;
					mLayoutNoSignal.setVisibility(View.GONE);
					if (!mIsRaido)
						break;
					mImageFM.setVisibility(View.VISIBLE);
					break;
				case 5:
					if (mLayoutNoDevice.getVisibility() != View.GONE)	break;
					mLayoutNoDevice.setVisibility(View.VISIBLE);
					hideLoadingView();
					hideAllViews();
					break;
				case 0:
					if (mLayoutNoSignal.getVisibility() != View.GONE)	break;
					mLayoutNoSignal.setVisibility(View.VISIBLE);
					mImageFM.setVisibility(View.GONE);
					hideLoadingView();
					break;
				}
				break;
			case MSG_OPEN_DEVICE:
				initShow(msg.arg1);
				break;
			case MSG_RE_OPEN_DEVICE:
				reInitShow(msg.arg1);
				break;
			// After a scan the first channel (index 0) plays if any channel was found.
			case MSG_SCAN_FINISHED:
				mScanFregment.ScanFinished();
				if (mDVBClient.getChannelSize() > 0) {
					startPlay(0);
				}
				break;
			case MSG_SIGNAL_QUALITY:
				// Signal quality is refreshed only while the bar is visible. showBar sends this
				// message each time it opens the bar.
				if (mPageID != PAGE_BAR) {
					break;
				}
				int quality = mDVBClient.getQuality();
				Log.d(TAG, "MSG_SIGNAL_QUALITY=" + quality);
				updateSignalImage(quality);
				break;
			case MSG_UPDATE_RECORD:
				long curTime = System.currentTimeMillis();
				long duration = curTime - mRecordTime;
				if (duration >= 0) {
					// Formats elapsed time as minutes:seconds. 125000 ms gives "02:05". Minutes do
					// not wrap at 60, so 3725000 ms gives "62:05".
					String dateString = String.format("%02d:%02d", duration / 60000, duration / 1000 % 60);
					Log.d(TAG, "Record time is " + dateString);
					mTextRecord.setText(dateString);
				}
				// Reposts itself every second until the record button removes pending ticks.
				mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD, 1000);
				break;
			case MSG_UPDATE_SCAN:
				Log.d(TAG, "===progress==" + msg.arg1 + ","
						+ msg.obj.toString());
				mScanFregment.UpdateScanProgress(msg.arg1,
						msg.obj.toString());
				break;
			case MSG_NEW_CHANNEL:
				mScanFregment.UpdateScanChannelNum(mDVBClient.getChannelSize());
				break;

			case MSG_HIDE_BAR:
				hideBar();
				break;
			default:
				mTextEncryptionTip.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * A result of 100 from open_device shows the no-device view. Any other value marks the device
	 * connected and starts the block poll. On the first run it shows the guide. Otherwise it plays
	 * the saved current channel, or shows no signal when the channel list is empty.
	 */
	private void initShow(int connected) {
		mImageLoad.setVisibility(View.GONE);
		if (connected == 100) {
			hideLoadingView();
			mLayoutNoDevice.setVisibility(View.VISIBLE);
			hideBar();
		} else {
			mIsConnected = true;
			mLayoutNoDevice.setVisibility(View.GONE);
			checkBlockHandler.post(programBlockCheck);
			SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
			Boolean first_run = sp.getBoolean(SHARE_FIRST_RUN, true);
			if (!first_run) {
				Log.d(TAG,"======(this.mDVBClient.getChannelSize() =="+mDVBClient.getChannelSize());
				if (mDVBClient.getChannelSize() <= 0) {
					hideLoadingView();
					mLayoutNoSignal.setVisibility(View.VISIBLE);
				} else {
					startPlay(mDVBClient.getCurrentChannelIndex());
					showBar();
				}

			} else {
				initGuideView();
			}
		}
	}

	/**
	 * After a re-attach only the connected state and the bar are restored. A result of 100 leaves
	 * the screen unchanged, and playback is not restarted here.
	 */
	private void reInitShow(int connected) {
		if (connected == 100) {
			return;
		} else {
			mIsConnected = true;
			mLayoutNoDevice.setVisibility(View.GONE);
			showBar();
		}
	}

	/**
	 * Back on an empty screen asks before finishing. "No" just dismisses the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_text)).setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				}).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The dialog cannot be cancelled, and its only button finishes the activity.
	 */
	private void showWarnDialog(String strMess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(strMess).setCancelable(false);

		builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				finish();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
/**
 * Called when the software decoder reports picture dimensions and aspect. It hides the loading
 * spinner and then applies the mode stored for the channel. If no mode is stored (0), the stream
 * ratio decides: 16:9 matches because 16*9 == 9*16, and 4:3 matches only the third test. Any other
 * ratio uses full screen. num and PicDen both 0 satisfy the first test, giving 16:10.
 */
private VideoGLSurfaceView.OnSizeEventListener mOnEventListener = new VideoGLSurfaceView.OnSizeEventListener(){
	@Override
	public void  onSize(int dwWidth, int dwHeight,int num,int PicDen){

		Log.d(TAG, ">>>>>>>>>>>>>>>> onSize:" + dwWidth+","+dwHeight+",num"+num+",nPicDen"+PicDen);
		hideLoadingView();
		
		int nChannelIndex =mDVBClient.getCurrentChannelIndex();
		
		Log.d(TAG, "===nChannelIndex==="+ nChannelIndex+","+dwWidth);
		int nScreenStatus = mDVBClient.SetChannelScreenMode(nChannelIndex, 0, 0);
		
				if(nScreenStatus==0){
					if((num*10)==(PicDen*16)){
						mScreenMode = SCREEN_MODE_16_10;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
						Resize_Video(16, 10);
					}else if((num*9)==(PicDen*16)){
						mScreenMode = SCREEN_MODE_16_9;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
						Resize_Video(16, 9);
					}else if((num*3)==(PicDen*4)){
						mScreenMode = SCREEN_MODE_4_3;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
						Resize_Video(4, 3);

					}else{
								
						mScreenMode = SCREEN_MODE_FULL_SCREEN;
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
						Resize_Video(0, 0);

					}
				}else if(nScreenStatus == SCREEN_MODE_16_10){
					mScreenMode = SCREEN_MODE_16_10;	
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16, 10);
				}else if(nScreenStatus == SCREEN_MODE_16_9){
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16, 9);
				}else if(nScreenStatus == SCREEN_MODE_4_3){
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);					
				}else{
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0, 0);
				}
			

		
	}
};
/**
 * Same logic as the software listener but for the hardware view. Both must change together to keep
 * the two decoders in step.
 */
private VideoGLSurfaceHWView.OnSizeEventListener mOnHWEventListener = new VideoGLSurfaceHWView.OnSizeEventListener(){
	@Override
	public void  onSize(int dwWidth, int dwHeight,int num,int PicDen){

		Log.d(TAG, ">>>>>>>>>>>>>>>> onSize:" + dwWidth+","+dwHeight+",num"+num+",nPicDen"+PicDen);
		hideLoadingView();
		int nChannelIndex =mDVBClient.getCurrentChannelIndex();
		
		Log.d(TAG, "===nChannelIndex==="+ nChannelIndex+","+dwWidth);
		int nScreenStatus = mDVBClient.SetChannelScreenMode(nChannelIndex, 0, 0);
		
				if(nScreenStatus==0){
					if((num*10)==(PicDen*16)){
						mScreenMode = SCREEN_MODE_16_10;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
						Resize_Video(16, 10);
					}else if((num*9)==(PicDen*16)){
						mScreenMode = SCREEN_MODE_16_9;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
						Resize_Video(16, 9);
					}else if((num*3)==(PicDen*4)){
						mScreenMode = SCREEN_MODE_4_3;	
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
						Resize_Video(4, 3);				
					}else{
						mScreenMode = SCREEN_MODE_FULL_SCREEN;
						mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
						Resize_Video(0, 0);
					}
				}else if(nScreenStatus == SCREEN_MODE_16_10){
					mScreenMode = SCREEN_MODE_16_10;	
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16, 10);
				}else if(nScreenStatus == SCREEN_MODE_16_9){
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16, 9);
				}else if(nScreenStatus == SCREEN_MODE_4_3){
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);					
				}else{
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0, 0);
				}
			

		
	}
};

	/**
	 * Odd deltas are skipped, so only about half of the scroll events step the volume, one unit
	 * each. A delta of 4 gives +1, -2 gives -1, and 3 gives nothing. The result is clamped to
	 * 0..max and the indicator is shown.
	 */
	private void adjustVolume(int delta) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(Math.abs(delta) % 2 != 0)	return;
		if (delta > 0) {
			currentVolume++;
		} else {
			currentVolume--;
		}
		if(currentVolume < 0) {
			currentVolume = 0;
		} else if(currentVolume > maxVolume) {
			currentVolume = maxVolume;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		showVolume(currentVolume, maxVolume);
	}



	/**
	 * Wraps around the list. With 10 channels, index 9 plus 1 gives 0 and index 0 minus 1 gives 9.
	 * An empty list does nothing.
	 */
	private void changeChannel(int step) {
		int nChannelCount = mDVBClient.getChannelSize();
		if (nChannelCount == 0)	return;
		int nIndex = mDVBClient.getCurrentChannelIndex() + step;
		if (nIndex < 0) {
			nIndex = nChannelCount - 1;
		} else if (nIndex >= nChannelCount) {
			nIndex = 0;
		}
		stopPlay();
		startPlay(nIndex);
	}
	/**
	 * Returns true when the programme airing now on the current channel carries a rating that
	 * TVDimension.isBlocked rejects. It only runs when getdvbInfo() returns 1, and it reads the
	 * "rrt_ratings" column of the single event whose start and end enclose the current UTC time.
	 */
	private boolean checkProgramBlock() {
		int tsId;
		int srvId;
		String ratingString = null;
		Cursor cursor;
		String[] ratingStrings;
		TVDimension.VChipRating[] ratings;

		if (mDVBClient.getdvbInfo() != 1)
			return false;
		int channelIndex = mDVBClient.getCurrentChannelIndex();
		Bundle channelInfo = mDVBClient.get_channel_info(channelIndex);
		srvId = channelInfo.getInt("ServiceId");
		tsId = channelInfo.getInt("ts_id");
		// Both bounds take the same instant, so the query matches the event covering that moment.
		int startTime = mDVBClient.epg_get_utc_time();
		int endTime = mDVBClient.epg_get_utc_time();
		cursor = getContentResolver()
				.query(DVBClient.TABLE_EVENT,
						null,
						"db_srv_id=" + srvId + " and db_ts_id=" + tsId + " and start<=" + startTime
								+ " and end>=" + endTime, null, "start limit 1");

		Log.d(TAG, "==startTime="+startTime+"=="+"endTime="+endTime+" cursor="+ cursor);
		if (cursor == null)
			return false;
		if (cursor.getCount() == 0) {
			Log.d(TAG, "EPG getCount() == 0 ");
			cursor.close();
			return false;
		}
		// With "start limit 1" at most one row comes back. isDayChanged stays false in this class,
		// so the loop would keep the last row's value.
		if (cursor.moveToFirst()) {
			do {
				ratingString = cursor.getString(cursor.getColumnIndex("rrt_ratings"));
			} while (cursor.moveToNext() && !isDayChanged);
		}
		cursor.close();
		if (ratingString == null)
			return false;
		// Ratings are comma-separated triples of space-separated integers. "1 2 3,4 5" gives
		// VChipRating(1, 2, 3) at index 0 and null at index 1, because the second entry has only
		// two parts.
		ratingStrings = ratingString.split(",");
		if ((ratingStrings == null) || (ratingStrings.length <= 0))
			return false;
		ratings = new TVDimension.VChipRating[ratingStrings.length];
		mTVDim = new TVDimension();
		for (int i = 0;; i++) {
			if (i >= ratingStrings.length)
				break;
			String[] ratingParts = ratingStrings[i].split(" ");
			Log.d(TAG, "====ratingParts==" + ratingParts.length + " ratingStrings[i]="
					+ ratingStrings[i]);
			if ((ratingParts == null) || (ratingParts.length < 3)) {
				ratings[i] = null;
			} else {
				ratings[i] = this.mTVDim.new VChipRating(Integer
						.parseInt(ratingParts[0]), Integer
						.parseInt(ratingParts[1]), Integer
						.parseInt(ratingParts[2]));
				Log.d(TAG, "====ratings[i]==" + ratings[i]);
			}
		}
		// Returns true at the first entry that isBlocked rejects. Running past the end returns
		// false.
		for (int i = 0;; i++) {
			if ((ratingString == null) || (i >= ratings.length)) {
				return false;
			}
			if (TVDimension.isBlocked(this, ratings[i])) {
				break;
			}
		}
		return true;
	}
	/**
	 * Same effect as hideBar but without exit animations. It is used just before the share chooser
	 * covers the screen.
	 */
	private void directHideBar() {
		mPageID = PAGE_NULL;
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		if (null != mLayoutAudio) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}


	/**
	 * Converts EPG seconds to a Date. The 1000L multiplier keeps the math in long, because in int
	 * any value above 2,147,483 seconds would overflow.
	 */
	private Date formate_event_time(int seconds) {
		return new Date(1000L * seconds);
	}
	/**
	 * Shows the earliest event starting strictly after usingTime on the second EPG line as
	 * "HH:mm--HH:mm name". A null cursor, no rows or a null name leaves the line empty.
	 */
	private void get_epg_next(int serviceId, int tsId, int usingTime) {
		Cursor cursor;
		String epgText = "";
		ContentResolver resolver = getContentResolver();
		StringBuilder builder;
		builder = new StringBuilder();
		cursor = resolver.query(DVBClient.TABLE_EVENT, null,
				builder.append("db_srv_id=").append(serviceId)
						.append(" and db_ts_id=").append(tsId)
						.append(" and start >").append(usingTime).toString(), null, "start ASC");

		if (cursor == null) {
			mTextSecondEPG.setText("");
			return;
		}
		if (cursor.getCount() == 0) {
			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		} else if (cursor.moveToFirst()) {
			int startTime = cursor.getInt(cursor
					.getColumnIndex("start"));
			int endTime = cursor.getInt(cursor
					.getColumnIndex("end"));
			String epgString = cursor.getString(cursor
					.getColumnIndex("name"));
			if (epgString != null) {
				epgText = refresh_event_time(startTime, endTime) + " "
						+ epgString;
			}
		}
		cursor.close();
		mTextSecondEPG.setText(epgText);
	}
	/**
	 * Shows the event whose start and end enclose usingTime on the first EPG line, in the same
	 * format as get_epg_next. Missing data clears the line.
	 */
	private void get_epg_now(int serviceId, int tsId, int usingTime) {

		String epgText = "";
		Cursor cursor;
		ContentResolver resolver;
		StringBuilder builder;

		resolver = getContentResolver();
		builder = new StringBuilder();
		cursor = resolver.query(DVBClient.TABLE_EVENT, null,
				builder.append("db_srv_id=").append(serviceId)
						.append(" and db_ts_id=").append(tsId)
						.append(" and start<=").append(usingTime)
						.append(" and end>=").append(usingTime).toString(), null,
				"start limit 1");
		if (cursor == null) {
			mTextFirstEPG.setText("");
			return;
		}
		if (cursor.getCount() == 0) {
			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		} else if (cursor.moveToFirst()) {
			int startTime = cursor.getInt(cursor.getColumnIndex("start"));
			int endTime = cursor.getInt(cursor.getColumnIndex("end"));
			String epgString = cursor.getString(cursor.getColumnIndex("name"));
			if (epgString != null) {
				epgText = refresh_event_time(startTime, endTime) + " " + epgString;
			}
		}
		cursor.close();
		mTextFirstEPG.setText(epgText);
	}
	/**
	 * Hides the system bars at once. Whenever their visibility changes, for example when the user
	 * swipes them in, they are hidden again 5 seconds later.
	 */
	private void hidNavigationbar() {
		sHandler = new Handler();
		sHandler.post(mHideRunnable);

		// hide the system bars again a while after they are shown
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						sHandler.postDelayed(mHideRunnable, 5 * 1000);
					}
				});

	}

	private static Handler	sHandler;
	Runnable				mHideRunnable	= new Runnable() {
												@Override
												public void run() {

													int uiOptions;

													// SYSTEM_UI_FLAG_IMMERSIVE exists from API 19, so
													// older releases only hide the navigation bar.
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
														uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
																| View.SYSTEM_UI_FLAG_FULLSCREEN
																| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
													} else {
														uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
													}
													getWindow().getDecorView().setSystemUiVisibility(uiOptions);
												}
											};
	/**
	 * Removes the about fragment and empties and hides the settings container. mPageID is left
	 * unchanged; the caller's showBar or hideBar sets it.
	 */
	private void hideAboutView() {
		if (mPageID != PAGE_ABOUT) {
			return;
		}

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();

		fragmentTransaction.remove(mAboutFragment);
		fragmentTransaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}
	/**
	 * mPageID holds one value, so at most one page-specific hide acts, plus hideChannelList, which
	 * covers two pages. Only hideVolume runs regardless of mPageID.
	 */
	private void hideAllViews() {
		hideVolume();
		hideChannelList();
		hideEPGList();
		hideAudioList();
		hideMediaList();
		hideScanView();
		hideAboutView();
		hidePGView();
		hideSettingView();
	}
	/**
	 * The track buttons and dividers are looked up only in initAudioList. The page check ensures
	 * that has happened before they are used.
	 */
	private void hideAudioList() {
		if (mPageID != PAGE_AUDIO_LIST) {
			return;
		}
		mBtnAudioTrack0.setVisibility(View.GONE);
		mBtnAudioTrack1.setVisibility(View.GONE);
		mBtnAudioTrack2.setVisibility(View.GONE);
		mBtnAudioTrack3.setVisibility(View.GONE);
		mImageAudioDiv1.setVisibility(View.GONE);
		mImageAudioDiv2.setVisibility(View.GONE);
		mImageAudioDiv3.setVisibility(View.GONE);
		mLayoutAudio.setVisibility(View.GONE);
	}


	/**
	 * Returns to PAGE_NULL, cancels any pending auto-hide, and animates out only the bars that are
	 * currently visible.
	 */
	private void hideBar() {
		mPageID = PAGE_NULL;
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		if (null != mLayoutAudio) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}


	/**
	 * The channel fragment serves both the full channel list and the favourites list, so either
	 * page hides it.
	 */
	private void hideChannelList() {
		if ((mPageID != PAGE_CHANNEL_LIST)&&(mPageID != PAGE_FAV_LIST)) {
			return;
		}
		ChannelFragment fragment = (ChannelFragment) getFragmentManager().findFragmentById(R.id.fragment_channel);
		fragment.hideChannelFragment();

	}


	private void hideEPGList() {
		if (mPageID != PAGE_EPG) {
			return;
		}
		EpgFragment fragment = (EpgFragment) getFragmentManager().findFragmentById(R.id.fragment_epg);
		fragment.hideEpgFragment();

	}
	/**
	 * mLayoutGuide stays null until initGuideView runs, so this is a no-op before the first-run
	 * guide.
	 */
	private void hideGuideView() {
		Log.d(TAG, "hideGuideView mPageID=" + this.mPageID + "==" + mLayoutGuide);
		if (mLayoutGuide == null)	return;
		mLayoutGuide.setVisibility(View.GONE);
	}

	private void hideLoadingView() {
		mImageLoading.clearAnimation();
		mImageLoading.setVisibility(View.INVISIBLE);
	}


	private void hideMediaList() {
		if (mPageID != PAGE_MEDIA_LIST) {
			return;
		}
		MediaFragment fragment = (MediaFragment) getFragmentManager().findFragmentById(R.id.fragment_media);
		fragment.hideMediaFragment();
	}


	private void hidePGView() {
		if (mPageID != PAGE_PARENT_CONTROL) {
			return;
		}

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();

		fragmentTransaction.remove(mPGFregment);
		fragmentTransaction.commit();

		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * Removes the scan fragment and empties and hides the settings container that holds it.
	 */
	private void hideScanView() {
		if (mPageID != PAGE_SCAN) {
			return;
		}

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();

		fragmentTransaction.remove(mScanFregment);
		fragmentTransaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}
	/**
	 * mLayoutSetting is assigned in initSettingView, which also sets PAGE_SETTING, so the page
	 * check also ensures the view exists.
	 */
	private void hideSettingView() {
		if (mPageID != PAGE_SETTING) {
			return;
		}
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}


	/**
	 * Cancels the pending auto-hide so a later message cannot act on a volume indicator that is
	 * already gone.
	 */
	private void hideVolume() {
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		if (mLayoutVolume.getVisibility() == View.VISIBLE) {
			mLayoutVolume.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the settings content with a new about fragment. mLayoutSettingContent must already
	 * be assigned by initSettingView, which is the case when this is reached from the settings
	 * list.
	 */
	private void initAboutView() {
		mPageID = PAGE_ABOUT;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();
		mAboutFragment = new AboutFragment();

		fragmentTransaction.add(R.id.layout_setting_content, mAboutFragment, "About");
		fragmentTransaction.commit();

	}
	/**
	 * Fills up to four track buttons from the current channel's "aud_langArray", with dividers
	 * between them. A null array returns without changing the page. Lengths 0 or above 4 match no
	 * case, so the panel shows without track buttons.
	 */
	private void initAudioList() {

		String[] audioArray;
		Bundle channel_info = mDVBClient.get_channel_info(mDVBClient.getCurrentChannelIndex());

		audioArray = channel_info.getStringArray("aud_langArray");
		Log.d(TAG, "MainActivity--initAudioList audioArray="+audioArray);
		if(audioArray==null)
		{
			return;
		}
		mPageID = PAGE_AUDIO_LIST;
		mLayoutAudio = (LinearLayout) findViewById(R.id.layout_audio);
		mLayoutAudio.setOnTouchListener(mTouchListener);
		mBtnAudioTrack0 = (Button) findViewById(R.id.button_audio_track0);
		mBtnAudioTrack0.setOnClickListener(mClickListener);
		mBtnAudioTrack1 = (Button) findViewById(R.id.button_audio_track1);
		mBtnAudioTrack1.setOnClickListener(mClickListener);
		mBtnAudioTrack2 = (Button) findViewById(R.id.button_audio_track2);
		mBtnAudioTrack2.setOnClickListener(mClickListener);
		mBtnAudioTrack3 = (Button) findViewById(R.id.button_audio_track3);
		mBtnAudioTrack3.setOnClickListener(mClickListener);
		mImageAudioDiv1 = (ImageView) findViewById(R.id.image_audio_div1);
		mImageAudioDiv2 = (ImageView) findViewById(R.id.image_audio_div2);
		mImageAudioDiv3 = (ImageView) findViewById(R.id.image_audio_div3);
		int length = audioArray.length;
		Log.d(TAG, "MainActivity--initAudioList length="+length);
		int country_id = mDVBClient.getCountryIndex();
		ArrayList<HashMap<String, Object>> countryList = mAssetsUtil.getCountryList();

		String countryName = null;
		try{
		 // An index out of range or a missing entry falls back to an empty country name, so the
		 // track count is kept.
		 countryName = countryList.get(country_id).get("country_name").toString();
		}catch(Exception e)
		{
			Log.e(TAG, "MainActivity--initAudioList ",e);
			countryName = "";
		}
		// For this country name only the first track is offered, whatever the channel reports.
		if("CZECHREPUBLIC".equals(countryName))
		{
			length=1;
		}

		Log.d(TAG, "MainActivity--initAudioList length="+length+" countryName="+countryName+" countryIndex="+country_id);
		switch(length){
			case 1:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				break;
			case 2:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				break;
			case 3:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack2.setText(audioArray[2]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mBtnAudioTrack2.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				mImageAudioDiv2.setVisibility(View.VISIBLE);
				break;
			case 4:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack2.setText(audioArray[2]);
				mBtnAudioTrack3.setText(audioArray[3]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mBtnAudioTrack2.setVisibility(View.VISIBLE);
				mBtnAudioTrack3.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				mImageAudioDiv2.setVisibility(View.VISIBLE);
				mImageAudioDiv3.setVisibility(View.VISIBLE);
				break;
		}
		mLayoutAudio.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows the layout-declared channel fragment. The caller's page id tells hideChannelList later
	 * which list is open.
	 */
	private void initChannelList(int pageID) {
		mPageID = pageID;
		ChannelFragment fragment = (ChannelFragment) getFragmentManager().findFragmentById(R.id.fragment_channel);
		fragment.showChannelFragment();

	}

	private void initEPGList() {
		mPageID = PAGE_EPG;
		EpgFragment fragment = (EpgFragment) getFragmentManager().findFragmentById(R.id.fragment_epg);
		fragment.showEpgFragment();
	}
	/**
	 * Shows the guide only on the first run and returns whether it did. The first-run flag is
	 * written false before the guide is shown, so the guide appears once even if the user never
	 * presses its button.
	 */
	private boolean initGuideView() {
		Log.d(TAG, "initGuideView");
		mLayoutGuide = (RelativeLayout) findViewById(R.id.layout_guide);
		mBtnGuide = (Button) mLayoutGuide.findViewById(R.id.button_guide);
		mBtnGuide.setOnClickListener(mClickListener);
		mLayoutGuide.setVisibility(View.GONE);
		SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		Boolean first_run = sp.getBoolean(SHARE_FIRST_RUN, true);
		Log.d(TAG, "====guild=" + first_run);

		if (!first_run) {

			mLayoutGuide.setVisibility(View.GONE);
			return false;
		}
		sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SHARE_FIRST_RUN, false);
		editor.commit();
		mLayoutGuide.setVisibility(View.VISIBLE);


		return true;
	}
	private void initMediaList() {
		mPageID = PAGE_MEDIA_LIST;
		MediaFragment fragment = (MediaFragment) getFragmentManager().findFragmentById(R.id.fragment_media);
		fragment.showMediaFragment(mContext);
	}

	/**
	 * Replaces the settings content with a new parental-control fragment. It relies on
	 * mLayoutSettingContent from initSettingView.
	 */
	private void initPGView() {
		mPageID = PAGE_PARENT_CONTROL;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();
		mPGFregment = new ParentControlFragment();

		fragmentTransaction.add(R.id.layout_setting_content, mPGFregment, "ParentControl");
		fragmentTransaction.commit();
	}
	/**
	 * A new scan fragment replaces the settings content each time. mScanFregment then refers to
	 * the visible one, which the scan messages and the back key update.
	 */
	private void initScanView() {
		Log.d(TAG, "=====initScanView=========");
		mPageID = PAGE_SCAN;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentTransaction fragmentTransaction =
				getFragmentManager().beginTransaction();

		mScanFregment = new ScanFragment();

		fragmentTransaction.add(R.id.layout_setting_content, mScanFregment, "Scan");
		fragmentTransaction.commit();

	}
	/**
	 * Looks up the settings views on each call and gives the list weight 2 in the setting row. It
	 * rebuilds the adapter from the settings list loaded by AssetsUtil in onCreate or onResume.
	 */
	private void initSettingView() {
		mPageID = PAGE_SETTING;
		mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		mLayoutSettingContent = (RelativeLayout) findViewById(R.id.layout_setting_content);
		mLayoutSettingList = (RelativeLayout) findViewById(R.id.layout_setting_list);
		mListSetting = (ListView) findViewById(R.id.list_setting);
		mLayoutSetting.setVisibility(View.VISIBLE);
		mLayoutSetting.setOnTouchListener(mTouchListener);
		mLayoutSettingContent.setOnTouchListener(mTouchListener);
		mLayoutSettingList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		Animation rightIn = AnimationUtils.loadAnimation(this, R.anim.right_in);
		mLayoutSettingList.startAnimation(rightIn);
		mListSetting.setOnItemClickListener(mSettingClickListener);
		mArraySetting = mAssetsUtil.getSettingList();
		mAdapterSetting = new SettingAdapter(this, mArraySetting, R.layout.setting_item, new String[] { "setting_icon",
				"setting_name" }, new int[] { R.id.image_setting, R.id.text_setting });
		mListSetting.setAdapter(mAdapterSetting);
		mAdapterSetting.setMode(0);
		mAdapterSetting.notifyDataSetChanged();
	}

	/**
	 * Toggles the mute state of the music stream, starting from muted as the field's initial
	 * value.
	 */
	private void muteVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (isMute) {
			isMute = false;
		} else {
			isMute = true;
		}
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
	}
	/**
	 * Only the back key is handled. Other keys return false, so the system handles them. Back
	 * exits from an empty screen, hides the bar, stops a running scan, or closes any open overlay
	 * and shows the bar.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mPageID == PAGE_NULL) {
					showExitDialog();
					bRet = true;
				} else if (mPageID == PAGE_BAR) {
					hideBar();
					bRet = true;
				} else if (mPageID == PAGE_SCAN && mScanFregment.isStartScan()) {
					mDVBClient.stopSeachChannel();
					mScanFregment.hideStartFreq();
					bRet = true;
				} else {
					hideAllViews();
					showBar();
					bRet = true;
				}
				break;
		}
		return bRet;
	}

	/**
	 * Taps are ignored while a scan is running. The tapped row's label is looked up by position in
	 * setting_name_array_atsc and compared with the string resources to choose the action.
	 */
	private AdapterView.OnItemClickListener mSettingClickListener = new AdapterView.OnItemClickListener() {
		private final int ITEM_ABOUT = 3;
		private final int ITEM_EXIT = 4;
		private final int ITEM_PARENT_CONTROL = 1;
		private final int ITEM_SCAN = 0;
		private final int ITEM_UPGRADE = 2;

		public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
			if (PAGE_SCAN == mPageID && mScanFregment.isStartScan()) {
				return;
			}
			String str = mContext.getResources().getStringArray(R.array.setting_name_array_atsc)[position];
			if (str.equals(mContext.getResources().getString(R.string.setting_item_scan))) {
				initScanView();
			} else if (str.equals(mContext.getResources().getString(R.string.setting_item_parentControl))) {
				initPGView();
			} else if (str.equals(mContext.getResources().getString(R.string.setting_item_decode))) {
				// Switching decoders stops playback, flips the hard-decode flag, stores 11 or 10
				// as "share_index_decode", and restarts the current channel so startPlay uses the
				// other surface.
				stopPlay();
				mPageID = PAGE_SETTING;
				mLayoutSettingContent.setVisibility(View.INVISIBLE);
				mLayoutSettingContent.removeAllViews();
				SharedPreferences sharedPre = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
				Boolean bIsHardDecode = sharedPre.getBoolean(SHARE_HARD_DECODE, false);
				int indexDecode = sharedPre.getInt("share_index_decode", -1);
				SharedPreferences.Editor editor = sharedPre.edit();
				if (bIsHardDecode) {
					editor.putBoolean(SHARE_HARD_DECODE, false);
					editor.putInt("share_index_decode", 11);
					editor.commit();
				} else {
					editor.putBoolean(SHARE_HARD_DECODE, true);
					editor.putInt("share_index_decode", 10);
					editor.commit();
				}
				startPlay(mDVBClient.getCurrentChannelIndex());
				mAdapterSetting.setDecode(position, !bIsHardDecode);
				mAdapterSetting.notifyDataSetChanged();
			} else if (str.equals(mContext.getResources().getString(R.string.setting_item_about))) {
				initAboutView();
			} else if (str.equals(mContext.getResources().getString(R.string.setting_item_exit))) {
				hideAllViews();
				showBar();
			}
			// Marks the tapped row as selected, whichever action ran.
			mAdapterSetting.setSelected(position);
			mAdapterSetting.notifyDataSetChanged();
		}
	};


	/**
	 * Swallows every touch while init progress or the no-device view is up. An open list or
	 * settings page is dismissed by a touch. On either video view, touches go to the gesture
	 * detector, and lifting the finger schedules the bar to hide after TIMEOUT while other actions
	 * cancel that timer.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (progressLayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (mInitRoundProgress.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (mLayoutNoDevice.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (mPageID == PAGE_CHANNEL_LIST) {
				hideChannelList();
				showBar();
				return true;
			} else if (mPageID == PAGE_EPG) {
				hideEPGList();
				showBar();
				return true;
			} else if (mLayoutAudio != null && mLayoutAudio.getId() == view.getId()) {
				hideAudioList();
				showBar();
				return true;
			} else if (mPageID == PAGE_MEDIA_LIST) {
				hideMediaList();
				showBar();
				return true;
			} else if (mLayoutSettingContent != null && mLayoutSettingContent.getId() == view.getId()) {
				if (mPageID == PAGE_SCAN) {
					if (null != mScanFregment && mScanFregment.isStartScan()) {
						return true;
					}
				} else {
					if (null != mScanFregment) {
						mScanFregment.hideCountryList();
						mScanFregment.hideFreqList();
					}
				}
				return true;
			} else if (mLayoutSetting != null && mLayoutSetting.getId() == view.getId()) {
				if (mPageID == PAGE_SETTING) {
					hideSettingView();
					showBar();
				}
				return true;
			} else if (mVideoGLSurfaceView.getId() == view.getId()) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
				} else {
					mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
				}
				return mGestureDetector.onTouchEvent(motionEvent);
			} else if (mVideoHWGLSurfaceView.getId() == view.getId()) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
				} else {
					mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
				}
				return mGestureDetector.onTouchEvent(motionEvent);
			}
			return false;
		}
	};

	/**
	 * Sets PAGE_BAR, animates in any hidden bar, and refreshes the clock and EPG lines. It
	 * restarts the auto-hide timer and asks for a signal-quality update.
	 */
	private void showBar() {

		mPageID = PAGE_BAR;
		if (mLayoutControlbar.getVisibility() == View.INVISIBLE) {
			mLayoutControlbar.setVisibility(View.VISIBLE);
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
		}
		if (mLayoutLeftbar.getVisibility() == View.INVISIBLE) {
			mLayoutLeftbar.setVisibility(View.VISIBLE);
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
		}
		if (mLayoutRightbar.getVisibility() == View.INVISIBLE) {
			mLayoutRightbar.setVisibility(View.VISIBLE);
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
		}
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String dateString = sdf.format(curDate);
		mTextTime.setText(dateString);
		showEPG();
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
		mUpdateUIHandler.sendEmptyMessage(MSG_SIGNAL_QUALITY);
	}

	/**
	 * With no channels the EPG lines keep their previous text. Otherwise the now and next events
	 * are queried with the client's current UTC time.
	 */
	private void showEPG() {
		int nNowTime;
		int serviceId;
		int tsId;
		if (mDVBClient.getChannelSize() <= 0)
			return;
		int nChannelId = mDVBClient.getCurrentChannelIndex();
		Bundle channelInfo = mDVBClient.get_channel_info(nChannelId);
		serviceId = channelInfo.getInt("ServiceId");
		tsId = channelInfo.getInt("ts_id");
		nNowTime = mDVBClient.epg_get_utc_time();
		get_epg_now(serviceId, tsId, nNowTime);
		get_epg_next(serviceId, tsId, nNowTime);
	}
	/**
	 * Formats both times as HH:mm in the device's default time zone, for example "20:00--20:30".
	 */
	private String refresh_event_time(int startTime, int endTime) {
		Date startDate = formate_event_time(startTime);
		Date endDate = formate_event_time(endTime);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String start = sdf.format(startDate);
		String end = sdf.format(endDate);
		return start + "--" + end;
	}
	/**
	 * Starts the rotating loading image with a linear interpolator so it spins at a steady rate.
	 * hideLoadingView clears the animation.
	 */
	private void showLoadingView() {
		Log.d(TAG,"showLoadingView......");
		mImageLoading.setVisibility(View.VISIBLE);
		Animation rotate= AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();  
        rotate.setInterpolator(lin);  
        mImageLoading.startAnimation(rotate);
	}
	/**
	 * onRatingPwdInput dismisses this dialog and restarts playback.
	 */
	private void showRatingDialog() {
		this.ratingDialog = new RatingDialog();
		this.ratingDialog.show(getFragmentManager(), "rating dialog");
	}
	/**
	 * Picks a battery icon by range: exactly 100, then 85–99, 75–84, 50–74, 25–49, 15–24, 5–14,
	 * and below 5. A level of 90 shows energy_85. The do/while(false) only groups the checks.
	 */
	private void updateEnergyImage(int level) {
		if (level == 100) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_100);
			return;
		}
		do {
			if (level >= 85) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_85);
				return;
			}
			if (level >= 75) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_75);
				return;
			}
			if (level >= 50) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_50);
				return;
			}
			if (level >= 25) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_25);
				return;
			}
			if (level >= 15) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_15);
				return;
			}
			if (level >= 5) {
				mImageEnergy.setBackgroundResource(R.drawable.energy_05);
				return;
			}
		} while (false);
		mImageEnergy.setBackgroundResource(R.drawable.energy_00);
	}
	/**
	 * Picks a signal icon by range: exactly 100 shows signal_05, 80–99 signal_04, 60–79 signal_03,
	 * 40–59 signal_02, 20–39 signal_01, and anything lower signal_00.
	 */
	private void updateSignalImage(int quality) {
		if (quality == 100) {
			mImageSignal.setBackgroundResource(R.drawable.signal_05);
			return;
		}
		do {
			if (quality >= 80) {
				mImageSignal.setBackgroundResource(R.drawable.signal_04);
				return;
			}
			if (quality >= 60) {
				mImageSignal.setBackgroundResource(R.drawable.signal_03);
				return;
			}
			if (quality >= 40) {
				mImageSignal.setBackgroundResource(R.drawable.signal_02);
				return;
			}
			if (quality >= 20) {
				mImageSignal.setBackgroundResource(R.drawable.signal_01);
				return;
			}
		} while (false);
		mImageSignal.setBackgroundResource(R.drawable.signal_00);
	}
	/**
	 * Opens the system chooser with a plain-text share message. isPIP is set beforehand so
	 * playback survives the pause.
	 */
	private void showShare() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
	}

	/**
	 * Shows the volume icon and a percentage, then hides it after TIMEOUT. With max 15 and volume
	 * 7, 7 >= 15/2 = 7 picks image_volume_2 and the text reads 46%. maxValue must be positive for
	 * the division.
	 */
	private void showVolume(int volume, int maxValue) {

		if (mLayoutVolume.getVisibility() == View.GONE) {
			mLayoutVolume.setVisibility(View.VISIBLE);
		}

		if (volume == maxValue) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_3);
		} else if (volume >= (maxValue / 2)) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_2);
		} else if (volume > 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_1);
		} else if (volume == 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_0);
		}
		int progress = volume * 100 / maxValue;
		mTextVolume.setText(progress + "%");

		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, TIMEOUT);
	}

	/**
	 * Lowercases the name and removes its spaces before looking for it in channel_name_array, so
	 * "News 24" matches "news24". It returns the drawable at the same index of channel_id_array,
	 * or -1 when nothing matches. A later match overwrites an earlier one.
	 */
	private int setChannelLogo(String channelName) {
		int nLogoResID = -1;
		String[] channelName_list = getResources().getStringArray(R.array.channel_name_array);
		String str = channelName.toLowerCase().replaceAll(" ", "");
		Log.d(TAG, "channelName.toLowerCase().trim()=" + str);
		for (int i=0;;i++) {
			int nLen = channelName_list.length;
			if(i>=nLen) break;
			if (str.equals(channelName_list[i])) {
				Log.d(TAG, str + "," + channelName_list[i]);
				TypedArray drawablesResID = getResources().obtainTypedArray(R.array.channel_id_array);
				nLogoResID = drawablesResID.getResourceId(i, -1);
				drawablesResID.recycle();
			}
		}
		return nLogoResID;
	}
	/**
	 * Called by the channel fragment when a channel is picked. Playback restarts on that channel.
	 */
	@Override
	public void onChannelSelected(int channelIndex) {
		bIsChangeCode=false;
		stopPlay();
		startPlay(channelIndex);
	}
	@Override
	public void onRatingPwdInput() {
		ratingDialog.dismiss();
		startPlay(mDVBClient.getCurrentChannelIndex());
	}

	@Override
	public void onShowEPG() {
		initEPGList();
	}
	/**
	 * Stops the stream in the client and sends ChangeChannel with 0 to the active decoder view. It
	 * then shows only that view and returns the client's stopPlay result.
	 */
	public int stopPlay() {
		int ret;
		Log.d(TAG, "==============================stopPlay================");
		hideLoadingView();
		mVideoGLSurfaceViewIsPlaying = false;
		SharedPreferences sharedPre = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		Boolean hard_decode = sharedPre.getBoolean(SHARE_HARD_DECODE, false);
		ret = mDVBClient.stopPlay();
		if (hard_decode) {
			VideoGLSurfaceHWView.ChangeChannel(0, mVideoHWGLSurfaceView, 1, 0);
			mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoHWGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoHWGLSurfaceView.setVisibility(View.VISIBLE);
		} else {
			VideoGLSurfaceView.ChangeChannel(0, mVideoGLSurfaceView, 0);
			mVideoHWGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
		}
		return ret;
	}
	/**
	 * Saves the index as "startPlayIndex" and then plays the channel. An encrypted channel
	 * (b_free_ca == 1) only shows the tip and starts no stream. Otherwise the decoder view's
	 * ChangeChannel result is passed to createPipe before startPlay, so the pipe exists when data
	 * starts. Name, logo, favourite mark and EPG are updated in both cases.
	 */
	private void startPlay(int nChannelIndex) {
		Log.d(TAG, "===============startplay.......................");
		SharedPreferences preferences = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("startPlayIndex", nChannelIndex);
		editor.apply();

		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mVideoHWGLSurfaceView.setVisibility(View.INVISIBLE);
		Bundle bundle = mDVBClient.get_channel_info(nChannelIndex);
		int freeCa = bundle.getInt("b_free_ca");
		Log.i(TAG, "b_free_ca="+freeCa);
		Boolean hard_decode = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getBoolean(SHARE_HARD_DECODE, false);
		if(bundle.getInt("b_free_ca") == 1){
			mTextEncryptionTip.setVisibility(View.VISIBLE);
		} else {
			showLoadingView();
			mDVBClient.setProbe(nChannelIndex);
			int hwlayer = 0;
			if( hard_decode) {
				hwlayer = VideoGLSurfaceHWView.ChangeChannel(1, mVideoHWGLSurfaceView, 1, 0);

			} else {
				hwlayer = VideoGLSurfaceView.ChangeChannel(1,mVideoGLSurfaceView, 0);
			}
			
			mDVBClient.createPipe(hwlayer);
			mDVBClient.startPlay(nChannelIndex);
			mTextEncryptionTip.setVisibility(View.GONE);
		}
			mVideoGLSurfaceViewIsPlaying = true;
		mTextChannelName.setText(mDVBClient.getChannelName(nChannelIndex));
		int resId = setChannelLogo(mDVBClient.getChannelName(nChannelIndex));
		if (resId == -1) {
			mImageChannelLogo.setBackgroundResource(R.drawable.image_channel);
		} else {
			mImageChannelLogo.setBackgroundResource(resId);
		}
		// The favourite mark follows the client's current channel index.
		if (mDVBClient.getChannelfavor(mDVBClient.getCurrentChannelIndex()) == 0) {
			mImageFav.setVisibility(View.INVISIBLE);
		} else {
			mImageFav.setVisibility(View.VISIBLE);
		}
		Log.d(TAG, "== Video_pid =="+ bundle.getInt("Video_pid"));
		// A video PID of 0 is treated as radio: the radio image shows and the spinner is hidden at
		// once. For video channels the spinner stays until the decoder's onSize callback hides it.
		if (bundle.getInt("Video_pid")==0) {
			mIsRaido = true;
			mImageFM.setVisibility(View.VISIBLE);
			if( hard_decode) {
				mVideoHWGLSurfaceView.setVisibility(View.VISIBLE);
			} else {
				mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			}
			hideLoadingView();
		} else {
			mIsRaido = false;
			mImageFM.setVisibility(View.GONE);
			mLayoutNoSignal.setVisibility(View.GONE);
			if( hard_decode) {
				mVideoHWGLSurfaceView.setVisibility(View.VISIBLE);
			} else {
				mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			}
		}
		showEPG();
	}
}
