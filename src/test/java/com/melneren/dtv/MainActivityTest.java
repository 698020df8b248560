/*
 * Drives MainActivity end to end under Robolectric, using StartApp to create and bind tvservice,
 * plug a simulated USB tuner stick and launch the activity. Each test builds the host with open()
 * or the StartApp calls directly, then acts through clicks, list picks, key presses, touch events
 * and broadcasts. After each action the main looper is run so that posted UI updates land before
 * the assertions. The dtv.air system property names a text file describing what the stick
 * receives, and air() must set it before the scan or tune that should read it. The mService,
 * mController and mActivity fields are set by the setup helpers and shared with tearDown, which
 * stops the service after each test.
 */
package com.melneren.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.tvservice;
import com.Evtatro.util.TVDimension;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** What MainActivity does, through the app as the start runs it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainActivityTest {
	/**
	 * Read once when the class loads, before any test's air() overwrites the property, so tearDown
	 * can put the starting value back.
	 */
	private static final String AIR = System.getProperty("dtv.air");
	/**
	 * Set by open() or by tests that call StartApp.host() themselves; a null here means no host
	 * was created and tearDown skips stopping it.
	 */
	private ServiceController<tvservice> mService;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	/**
	 * Restores dtv.air first, so a temp air file chosen by one test is not seen by the next.
	 */
	@After
	public void tearDown() {
		System.setProperty("dtv.air", AIR);
		if (mService != null)
			StartApp.stop(mService);
	}

	/* The host, as StartApp does it */

	private void open(boolean stick) {
		// The service must be bound before launch, because the activity binds to it while
		// starting.
		mService = StartApp.host();
		// The stick is plugged before launch with permission already granted, so the activity
		// finds it on start without a permission broadcast.
		if (stick)
			StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, true);
		launch();
	}

	private void launch() {
		// setup() takes the activity through create, start, resume and visible in one call.
		mController = StartApp.launch();
		mActivity = mController.get();
		// Blocks until the loading image is GONE, which happens both when the tuner opens and when
		// no stick is found.
		StartApp.waitForTuner(mActivity);
	}

	private void relaunch() {
		// Tears the old activity down fully before a new one is built; the service and the
		// "config" preferences stay, which is what the later-run tests rely on.
		mController.pause().stop().destroy();
		launch();
	}

	/** First run: the guide's button, Start, and the scan's end, when the first channel plays. */
	private void watch() {
		open(true);
		click(R.id.button_guide);
		click(R.id.button_scan);
		// The scan runs on tuner threads, so the looper is polled until the finish state text
		// appears; after this, the first found channel is playing and the settings page is still
		// open.
		StartApp.idleUntil(() -> text(R.id.text_scan_state).equals(mActivity.getString(R.string.scan_state_finish)));
	}

	private void air(String... lines) throws IOException {
		// A fresh temp file per call, removed when the JVM exits.
		File file = File.createTempFile("air", ".txt");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file)) {
			// Lines are joined with newlines and the last one also ends with a newline, e.g. ("a",
			// "b") becomes "a\nb\n".
			out.write(String.join("\n", lines) + "\n");
		}
		System.setProperty("dtv.air", file.getPath());
	}

	private static void idle() {
		// Runs every main-looper task already due without advancing the looper clock; timed tasks
		// need idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private void click(int id) {
		// performClick runs the listener at once, and idle() then lets anything it posted run
		// before the caller checks the screen.
		view(id).performClick();
		idle();
	}

	private void pick(int listId, int position) {
		// The shadow calls the list's item click listener for that position, so the row does not
		// need to be laid out or on screen.
		shadowOf((ListView) view(listId)).performItemClick(position);
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private static int resId(Drawable drawable) {
		// Gives the resource id the drawable was loaded from, so the tests can compare images by
		// their R.drawable ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private void back() {
		// Calls the activity's onKeyDown directly, so only the activity's own back handling is
		// tested and focused views never see the key.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void setting(int position) {
		click(R.id.button_setting);
		// Positions used by the tests are 1 for the decoder, 2 for parental control, 3 for About
		// and 4 for exit.
		pick(R.id.list_setting, position);
	}

	private SharedPreferences config() {
		// The preferences file the app keeps favourites, picture size, decoder, parental switch
		// and password in.
		return mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	private void swipe(float fromX, float fromY, float toX, float toY) {
		View video = view(R.id.videoGLSurfaceViewID);
		// All event times are built from one base time t, so the gesture lasts 50 ms however long
		// the test itself takes.
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Four evenly spaced moves between the down and up points; for x from 700 to 200, i = 2
		// gives 700 + (200 - 700) * 2 / 4 = 450.
		for (int i = 1; i <= 4; i++) {
			video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
		}
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	/* start */

	@Test
	public void startLoadsListsOpensTunerAndShowsGuideOnFirstRun() {
		open(true);
		// Four countries and five setting items, which the first start loads from the app's
		// assets.
		assertEquals(4, mActivity.mAssetsUtil.getCountryList().size());
		assertEquals(5, mActivity.mAssetsUtil.getSettingList().size());
		assertTrue(shown(R.id.layout_guide));
		assertFalse(shown(R.id.layout_no_device));
	}

	@Test
	public void startOpensTheTunerOnTheStickInSlotSixteen() {
		mService = StartApp.host();
		// Same vendor id as STICK_VENDOR but a different product id, to show the tuner also opens
		// on this stick.
		StartApp.plugStick(0x1F4D, 0x3518, true);
		launch();
		assertFalse(shown(R.id.layout_no_device));
		assertTrue(shown(R.id.layout_guide));
	}

	@Test
	public void startWithoutTunerShowsNoDevice() {
		open(false);
		assertTrue(shown(R.id.layout_no_device));
		assertFalse(shown(R.id.layout_guide));
	}

	@Test
	public void laterRunPlaysTheLastChannelWithTheBar() {
		watch();
		// Channel index 3 is the one the test expects the relaunched activity to play straight
		// away.
		mActivity.onChannelSelected(3);
		relaunch();
		assertEquals("ITV1", text(R.id.text_channelname));
		assertTrue(shown(R.id.control_bar));
		assertFalse(shown(R.id.layout_guide));
	}

	@Test
	public void laterRunWithoutChannelsShowsNoSignal() {
		open(true);
		// No scan was run, so the later start has no channel to play.
		relaunch();
		assertTrue(shown(R.id.layout_no_signal));
		assertFalse(shown(R.id.layout_guide));
	}

	/* first-run guide */

	@Test
	public void guideButtonOpensSettingsAndScanPage() {
		open(true);
		click(R.id.button_guide);
		assertFalse(shown(R.id.layout_guide));
		assertTrue(shown(R.id.layout_setting));
		// Defaults shown before any country or frequency is picked.
		assertEquals("GERMANY", text(R.id.text_country_name));
		assertEquals("474000", text(R.id.button_freq));
	}

	/* settings menu */

	@Test
	public void settingsListTheItemsWithIconsAndExitClosesThem() {
		open(true);
		click(R.id.button_guide);
		// Closes the settings page the guide button opened, so the settings menu button can be
		// reached.
		back();
		click(R.id.button_setting);
		ListView list = (ListView) view(R.id.list_setting);
		assertEquals(5, list.getAdapter().getCount());
		// getView with a null convertView inflates a fresh row for position 3 without scrolling
		// the list.
		View about = list.getAdapter().getView(3, null, list);
		assertEquals("About", ((TextView) about.findViewById(R.id.text_setting)).getText().toString());
		assertEquals(R.drawable.setting_about, resId(((ImageView) about.findViewById(R.id.image_setting)).getDrawable()));
		pick(R.id.list_setting, 4);
		assertFalse(shown(R.id.layout_setting));
		assertTrue(shown(R.id.control_bar));
	}

	/* channel scan */

	@Test
	public void scanFromPickedCountryAndFrequencyFindsChannelsAndPlaysTheFirst() {
		open(true);
		click(R.id.button_guide);
		click(R.id.layout_country);
		assertTrue(shown(R.id.list_country));
		// Country index 1 and then frequency index 1 change the scan's start to the second country
		// and its second frequency.
		pick(R.id.list_country, 1);
		assertEquals("UK", text(R.id.text_country_name));
		click(R.id.button_freq);
		pick(R.id.list_freq, 1);
		assertEquals("482000", text(R.id.button_freq));
		click(R.id.button_scan);
		// While scanning, the progress bar shows and the scan button reads Stop.
		assertTrue(shown(R.id.progress_scan));
		assertEquals(mActivity.getString(R.string.scan_stop), text(R.id.button_scan));
		// A count part way through is caught first, to show the number updates during the scan and
		// not only at its end.
		StartApp.idleUntil(() -> text(R.id.text_scan_number).equals("3 channels found"));
		StartApp.idleUntil(() -> text(R.id.text_scan_state).equals(mActivity.getString(R.string.scan_state_finish)));
		assertEquals(100, ((ProgressBar) view(R.id.progress_scan)).getProgress());
		// The last frequency scanned is left on screen after the scan finishes.
		assertEquals("Scanning 858000 kHz", text(R.id.text_scan_freq));
		assertEquals("6 channels found", text(R.id.text_scan_number));
		assertEquals("BBC ONE", text(R.id.text_channelname));
		// The country row and frequency button take clicks again once the scan is over.
		assertTrue(view(R.id.layout_country).isClickable());
		assertTrue(view(R.id.button_freq).isClickable());
	}

	@Test
	public void stopEndsTheScan() {
		open(true);
		click(R.id.button_guide);
		click(R.id.button_scan);
		// The second click on the same button stops the scan it started.
		click(R.id.button_scan);
		assertEquals(mActivity.getString(R.string.scan_start), text(R.id.button_scan));
		assertFalse(shown(R.id.progress_scan));
		int found = mActivity.mDVBClient.getChannelSize();
		// With a condition that is already true, this runs the looper once and returns, letting
		// any late tuner posts land before the count is checked again.
		StartApp.idleUntil(() -> true);
		assertEquals(found, mActivity.mDVBClient.getChannelSize());
		assertFalse(text(R.id.text_scan_state).equals(mActivity.getString(R.string.scan_state_finish)));
	}

	/* live playback */

	@Test
	public void playbackShowsNameLogoFavouriteEpgAndSignal() {
		watch();
		// Closes the settings page left open by watch(), leaving playback with the control bar.
		back();
		assertEquals("BBC ONE", text(R.id.text_channelname));
		assertEquals(R.drawable.channellogos_bbcone, resId(view(R.id.image_channelImage).getBackground()));
		// The first channel is not a favourite, so its star is hidden.
		assertFalse(shown(R.id.image_favorite));
		assertTrue(text(R.id.text_firstepg).endsWith("Six O'Clock News"));
		assertTrue(text(R.id.text_secondepg).endsWith("The One Show"));
		assertEquals(R.drawable.signal_04, resId(view(R.id.image_signal).getBackground()));
		assertTrue(shown(R.id.control_bar));
		// Time shifting into the app's cache directory starts with a return value of 0.
		assertEquals(0, mActivity.mDVBClient.startTimeShifting(0, mActivity.getCacheDir() + "/ts"));
	}

	@Test
	public void scrambledRadioAndUnlistedChannelsShowTheirSigns() {
		watch();
		// Channel 5 is expected to be scrambled, and channel 2 a radio channel with no logo of its
		// own, so the generic channel image shows.
		mActivity.onChannelSelected(5);
		assertTrue(shown(R.id.encryption_tip));
		mActivity.onChannelSelected(2);
		assertFalse(shown(R.id.encryption_tip));
		assertTrue(shown(R.id.image_radio));
		assertEquals(R.drawable.image_channel, resId(view(R.id.image_channelImage).getBackground()));
	}

	@Test
	public void lostLockShowsNoSignal() throws IOException {
		watch();
		// An air file with only the system line, so the next tune finds no lock.
		air("system DVB-T");
		mActivity.onChannelSelected(1);
		idle();
		assertTrue(shown(R.id.layout_no_signal));
		// Quality drops to 0 when the new channel does not lock.
		assertEquals(0, mActivity.mDVBClient.getQuality());
	}

	/* channel switch */

	@Test
	public void horizontalSwipesSwitchChannelsWrappingRound() {
		watch();
		back();
		// A right-to-left swipe from the first channel goes round to the last one; the reverse
		// swipe comes back.
		swipe(700, 300, 200, 300);
		assertEquals("Sky News", text(R.id.text_channelname));
		swipe(200, 300, 700, 300);
		assertEquals("BBC ONE", text(R.id.text_channelname));
	}

	/* channel list */

	@Test
	public void channelListSwitchesChannelsAndKeepsFavourites() {
		watch();
		back();
		click(R.id.button_channellist);
		assertTrue(shown(R.id.layout_channel));
		// All six scanned channels are listed.
		assertEquals(6, ((ListView) view(R.id.list_channel)).getAdapter().getCount());
		pick(R.id.list_channel, 3);
		assertEquals("ITV1", text(R.id.text_channelname));
		click(R.id.button_ex_fav);
		// A favourite is stored as the int 1 under the channel's name.
		assertEquals(1, config().getInt("ITV1", 0));
		click(R.id.button_fav);
		// The favourites filter leaves only the one marked channel.
		assertEquals(1, ((ListView) view(R.id.list_channel)).getAdapter().getCount());
		click(R.id.button_ex_fav);
		// Pressing the favourite button again writes 0, and a channel that was never marked also
		// reads as the default 0.
		assertEquals(0, config().getInt("ITV1", 0));
		assertEquals(0, config().getInt("BBC ONE", 0));
		// This button swaps the channel list for the EPG page.
		click(R.id.button_ex_epg);
		assertFalse(shown(R.id.layout_channel));
		assertTrue(shown(R.id.layout_epg));
	}

	/* EPG guide */

	@Test
	public void epgShowsTheDaysEventsAndExpandsADescription() {
		watch();
		back();
		click(R.id.button_epg);
		assertTrue(shown(R.id.layout_epg));
		assertEquals("BBC ONE", text(R.id.text_ch_name));
		ListView list = (ListView) view(R.id.list_epg);
		// Events arrive from the tuner after the page opens, so the test waits for the first row.
		StartApp.idleUntil(() -> list.getAdapter().getCount() > 0);
		View news = list.getAdapter().getView(0, null, list);
		assertEquals("Six O'Clock News", ((TextView) news.findViewById(R.id.text_epg_name)).getText().toString());
		assertEquals(View.GONE, news.findViewById(R.id.text_epg_desc).getVisibility());
		// A tap expands the row, and the row is rebuilt afterwards because the old view does not
		// change.
		shadowOf(list).performItemClick(0);
		news = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, news.findViewById(R.id.text_epg_desc).getVisibility());
		assertEquals("National and international news, with the weather.",
				((TextView) news.findViewById(R.id.text_epg_desc)).getText().toString());
		// A row with no description key, to check that reused row views do not keep stale text.
		HashMap<String, Object> noDescription = new HashMap<String, Object>();
		noDescription.put(EPGAdapter.ITEM_EPG_TIME, "20:00-21:00");
		noDescription.put(EPGAdapter.ITEM_EPG_CONTENT, "Weather");
		EPGAdapter adapter = new EPGAdapter(mActivity, Arrays.<Map<String, ?>>asList((Map<String, ?>) list.getAdapter().getItem(0),
				noDescription), R.layout.epg_item, new String[0], new int[0]);
		// Row 0's view, which has a description, is passed back as convertView for row 1, so the
		// description must come back empty.
		View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", ((TextView) recycled.findViewById(R.id.text_epg_desc)).getText().toString());
	}

	/* screen mode */

	@Test
	public void screenModeCyclesResizesAndIsKeptPerChannel() {
		watch();
		back();
		assertEquals(R.drawable.btn_screen_16_9, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
		// Each click moves one step through 16:9, 16:10, full and 4:3.
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_16_10, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
		// The widths match the 540 px tall screen: 540 * 16 / 10 = 864 and 540 * 4 / 3 = 720.
		assertEquals(864, view(R.id.videoGLSurfaceViewID).getLayoutParams().width);
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_full, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_4_3, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
		assertEquals(720, view(R.id.videoGLSurfaceViewID).getLayoutParams().width);
		// Channel 1 shows the default 16:9, and returning to channel 0 brings back its 4:3, so the
		// mode is kept per channel.
		mActivity.onChannelSelected(1);
		idle();
		assertEquals(R.drawable.btn_screen_16_9, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
		mActivity.onChannelSelected(0);
		idle();
		assertEquals(R.drawable.btn_screen_4_3, resId(((ImageView) view(R.id.button_screenmode)).getDrawable()));
	}

	/* picture size */

	@Test
	public void adjustPictureTogglesAndRemembersThePictureSize() {
		watch();
		click(R.id.button_adjust_picture);
		// The choice is stored as the picture_size boolean, and the button image shows the current
		// state.
		assertTrue(config().getBoolean("picture_size", false));
		assertEquals(R.drawable.btn_adjust_picture_small, resId(view(R.id.button_adjust_picture).getBackground()));
		click(R.id.button_adjust_picture);
		assertFalse(config().getBoolean("picture_size", true));
		assertEquals(R.drawable.btn_adjust_picture, resId(view(R.id.button_adjust_picture).getBackground()));
	}

	/* recording */

	@Test
	public void recordWritesATsFileWithARunningTimerUntilPressedAgain() throws Exception {
		watch();
		click(R.id.button_record);
		assertTrue(shown(R.id.layout_record));
		// A real sleep lets the recording thread write data; idleFor then moves the looper clock
		// forward one second so the timer ticks.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The timer shows two digits, a colon and two digits.
		assertTrue(text(R.id.text_record).matches("\\d\\d:\\d\\d"));
		click(R.id.button_record);
		assertFalse(shown(R.id.layout_record));
		File[] files = mActivity.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("PADTV_HD_media-") && name.endsWith(".ts"));
		assertEquals(1, files.length);
		long size = files[0].length();
		// The file is non-empty and a whole number of 188-byte transport stream packets.
		assertTrue(size > 0 && size % 188 == 0);
		Thread.sleep(50);
		// After another real sleep the size has not changed, so writing stopped with the second
		// click.
		assertEquals(size, files[0].length());
	}

	/* recordings list */

	@Test
	public void mediaListPlaysThroughTheFileProviderAndDeletesAfterAsking() throws Exception {
		watch();
		// A one-byte file named with the app's recording prefix and .ts extension, which the media
		// list is expected to find.
		File recording = new File(mActivity.getExternalCacheDir(), "PADTV_HD_media-2026-01-01-120000.ts");
		try (FileWriter out = new FileWriter(recording)) {
			out.write("G");
		}
		back();
		click(R.id.button_media);
		ListView list = (ListView) view(R.id.list_media);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("PADTV_HD_media-2026-01-01-120000", ((TextView) row.findViewById(R.id.text_media_name)).getText().toString());
		// The row shows a size ending in MB, and the page shows storage ending in GB.
		assertTrue(((TextView) row.findViewById(R.id.text_media_duration)).getText().toString().endsWith("MB"));
		assertTrue(text(R.id.text_storage).endsWith("GB"));
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The file is offered through the app's file provider under its media path, not as a file
		// URI.
		assertEquals("content://com.melneren.dtv.fileProvider/media/PADTV_HD_media-2026-01-01-120000.ts", play.getData().toString());
		try (InputStream in = mActivity.getContentResolver().openInputStream(play.getData())) {
			// Reading through the content resolver returns the same single byte that was written.
			assertArrayEquals("G".getBytes(), in.readAllBytes());
		}

		click(R.id.button_media);
		row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.layout_media_delete).performClick();
		idle();
		// The delete row opens the app's own dialog, and the file is kept until OK is pressed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.dialog_delete_text), ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
		assertTrue(recording.exists());
		dialog.findViewById(R.id.button_ok).performClick();
		idle();
		assertFalse(recording.exists());
		// The list empties once the file is deleted.
		assertEquals(0, list.getAdapter().getCount());
	}

	/* audio track */

	@Test
	public void audioTrackPickRestartsPlayWithThatTrack() {
		watch();
		back();
		click(R.id.button_audio);
		assertTrue(shown(R.id.layout_audio));
		// The stub offers two track labels for the first channel.
		assertEquals("eng", text(R.id.button_audio_track0));
		assertEquals("nar", text(R.id.button_audio_track1));
		assertTrue(shown(R.id.button_audio_track1));
		click(R.id.button_audio_track1);
		// The picked track is written into channel 0's info, and the audio page closes.
		assertEquals(106, mActivity.mDVBClient.get_channel_info(0).getInt("Audio_pid"));
		assertFalse(shown(R.id.layout_audio));
	}

	@Test
	public void audioListHasOneTrackInTheCzechRepublic() {
		watch();
		back();
		// Country index 2 leaves only the first track button visible.
		mActivity.mDVBClient.setCountryIndex(2);
		click(R.id.button_audio);
		assertTrue(shown(R.id.button_audio_track0));
		assertFalse(shown(R.id.button_audio_track1));
	}

	/* decoder */

	@Test
	public void decoderTogglesHardAndSoftDecodeWithItsIcon() {
		watch();
		back();
		setting(1);
		// Position 1 switches to hard decoding, which shows the hardware surface and hides the
		// software one.
		assertTrue(config().getBoolean("share_hard_decode", false));
		assertTrue(shown(R.id.videoHWGLSurfaceViewID));
		assertFalse(shown(R.id.videoGLSurfaceViewID));
		ListView list = (ListView) view(R.id.list_setting);
		View decoder = list.getAdapter().getView(1, null, list);
		// The row icon is rebuilt from the adapter and shows the decoder's on or off state.
		assertEquals(R.drawable.setting_decode_on, resId(((ImageView) decoder.findViewById(R.id.image_setting)).getDrawable()));
		pick(R.id.list_setting, 1);
		assertFalse(config().getBoolean("share_hard_decode", true));
		assertTrue(shown(R.id.videoGLSurfaceViewID));
		decoder = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.setting_decode_off, resId(((ImageView) decoder.findViewById(R.id.image_setting)).getDrawable()));
	}

	/* parental control */

	private int[] locks(String dimension) {
		// Gives one lock value per rating in the order passed; the tests below expect 0, 1 or -1
		// for each.
		return TVDimension.selectByName(mActivity, 1, dimension).getLockStatus(new String[] { "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA" });
	}

	private void enterPassword(int editId, String password, int buttonId) {
		((EditText) view(editId)).setText(password);
		click(buttonId);
	}

	@Test
	public void parentalControlAsksThePasswordThenSwitchesAndKeepsTheGrid() {
		watch();
		back();
		setting(2);
		// A wrong password shows the error text and background and keeps the switch hidden; 0000
		// is accepted with no password stored.
		enterPassword(R.id.edit_pwd, "1234", R.id.btn_pg_pwd_ok);
		assertTrue(shown(R.id.text_pwd_desc));
		assertEquals(R.drawable.edit_pg_bg_error, resId(view(R.id.edit_pwd).getBackground()));
		assertFalse(shown(R.id.button_pg_switch));
		enterPassword(R.id.edit_pwd, "0000", R.id.btn_pg_pwd_ok);
		assertTrue(shown(R.id.button_pg_switch));
		assertFalse(shown(R.id.layout_pg));
		click(R.id.button_pg_switch);
		assertTrue(shown(R.id.layout_pg));
		// Turning the switch on shows the rating grid and stores parent_control.
		assertTrue(config().getBoolean("parent_control", false));
		GridView grid = (GridView) view(R.id.grid_parentcontrol);
		assertEquals(36, grid.getAdapter().getCount());
		// Moving the clock 100 ms lets layout run, so grid cells have a height before they are
		// tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(grid.getChildAt(0).getHeight() > 0);
		// a tap on a rating unlocks it and the milder ones in every dimension, and locks the stricter ones again
		shadowOf(grid).performItemClick(5 * 6 + 2);
		// Position 5 * 6 + 2 = 32 of the 36 cells leaves every rating unlocked in All.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0 }, locks("All"));
		shadowOf(grid).performItemClick(3 * 6);
		// Position 3 * 6 = 18 unlocks through TV-PG and locks TV-14 and TV-MA in All, with each
		// dimension keeping its own -1 entries.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1 }, locks("All"));
		assertArrayEquals(new int[] { -1, -1, -1, 0, 1, 1 }, locks("Violence"));
		assertArrayEquals(new int[] { -1, 0, -1, -1, -1, -1 }, locks("Fantasy violence"));
		click(R.id.button_pg_switch);
		assertFalse(config().getBoolean("parent_control", true));
	}

	@Test
	public void changePasswordRefusesAWrongOldOrAMismatchedNewOne() {
		watch();
		back();
		setting(2);
		click(R.id.btn_pg_change_pwd);
		assertTrue(shown(R.id.layout_pg_new_pwd));
		((EditText) view(R.id.edit_new_pwd)).setText("4321");
		((EditText) view(R.id.edit_retype_pwd)).setText("4321");
		enterPassword(R.id.edit_old_pwd, "1111", R.id.btn_pg_change_ok);
		assertTrue(shown(R.id.text_pwd_desc));
		assertEquals(R.drawable.edit_pg_bg_error, resId(view(R.id.edit_old_pwd).getBackground()));
		((EditText) view(R.id.edit_retype_pwd)).setText("4322");
		enterPassword(R.id.edit_old_pwd, "0000", R.id.btn_pg_change_ok);
		assertEquals(R.drawable.edit_pg_bg_error, resId(view(R.id.edit_retype_pwd).getBackground()));
		// Nothing is saved while the retyped value differs; the stored password still reads as
		// 0000.
		assertEquals("0000", config().getString("parent_control_pwd", "0000"));
		((EditText) view(R.id.edit_retype_pwd)).setText("4321");
		click(R.id.btn_pg_change_ok);
		// With all three fields right, the new password is stored and the page goes back to the
		// password entry.
		assertEquals("4321", config().getString("parent_control_pwd", "0000"));
		assertTrue(shown(R.id.layout_pg_pwd));
		assertFalse(shown(R.id.layout_pg_new_pwd));
	}

	/* programme blocking */

	@Test
	public void lockedAtscProgrammeStopsPlayUntilThePassword() throws IOException {
		// An ATSC air file with one service and one event carrying ratings.
		air("system ATSC", "mux 474000 80 1 1", "service 3 48 49 0 52:eng KVVU",
				"event 7 -10 50 Late Movie|Film||1 2 4");
		open(true);
		// Parental control is switched on before the scan, so the first playback is checked
		// against the locks.
		config().edit().putBoolean("parent_control", true).commit();
		click(R.id.button_guide);
		click(R.id.button_scan);
		StartApp.idleUntil(() -> mActivity.mDVBClient.getQuality() == 80);
		// Two seconds of looper time let the rating check run after play starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(mActivity.getFragmentManager().findFragmentByTag("rating dialog"));
		// The blocked programme stops playback, so quality reads 0 while the dialog is up.
		assertEquals(0, mActivity.mDVBClient.getQuality());
		RatingDialog dialog = (RatingDialog) mActivity.getFragmentManager().findFragmentByTag("rating dialog");
		EditText password = (EditText) dialog.getDialog().findViewById(R.id.edit_pwd);
		password.setText("9999");
		dialog.getDialog().findViewById(R.id.btn_rating_ok).performClick();
		// A wrong password clears the field and playback stays stopped.
		assertEquals("", password.getText().toString());
		assertEquals(0, mActivity.mDVBClient.getQuality());
		password.setText("0000");
		dialog.getDialog().findViewById(R.id.btn_rating_ok).performClick();
		idle();
		// The right password resumes play at the same quality as before.
		assertEquals(80, mActivity.mDVBClient.getQuality());
	}

	@Test
	public void unlockedOrDvbProgrammesAreNotBlocked() throws IOException {
		air("system ATSC", "mux 474000 80 1 1", "service 3 48 49 0 52:eng KVVU",
				"event 7 -10 50 Cartoons|Kids||1 1 1,1 2");
		open(true);
		config().edit().putBoolean("parent_control", true).commit();
		// The event's ratings are unlocked ahead of the scan, in both the matching dimension and
		// All.
		TVDimension.selectByName(mActivity, 1, "Fantasy violence").setLockStatus(new String[] { "TV-Y7" }, new int[] { 0 });
		TVDimension.selectByName(mActivity, 1, "All").setLockStatus(new String[] { "TV-Y7" }, new int[] { 0 });
		click(R.id.button_guide);
		click(R.id.button_scan);
		StartApp.idleUntil(() -> mActivity.mDVBClient.getQuality() == 80);
		// Five seconds leave time for several rating checks, and none of them blocks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(80, mActivity.mDVBClient.getQuality());
		assertEquals(null, mActivity.getFragmentManager().findFragmentByTag("rating dialog"));
		// an event that came without ratings
		int now = mActivity.mDVBClient.epg_get_utc_time();
		// Clears the scanned events, so only the unrated one is current.
		mActivity.getContentResolver().delete(DVBClient.TABLE_EVENT, null, null);
		ContentValues unrated = new ContentValues();
		unrated.put("db_ts_id", 1);
		unrated.put("db_srv_id", 3);
		unrated.put("name", "News");
		unrated.put("start", now - 600);
		unrated.put("end", now + 600);
		mActivity.getContentResolver().insert(DVBClient.TABLE_EVENT, unrated);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// An event without ratings also plays on.
		assertEquals(80, mActivity.mDVBClient.getQuality());
	}

	/* about */

	@Test
	public void aboutShowsTheVersionName() {
		watch();
		back();
		setting(3);
		idle();
		// The version name the app declares.
		assertEquals("1.0", text(R.id.text_about_version));
	}

	/* volume */

	@Test
	public void verticalScrollOnTheVideoSetsTheVolume() {
		watch();
		AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// An upward move at a fixed x raises the music volume and shows the volume overlay.
		swipe(400, 400, 400, 200);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
		assertTrue(shown(R.id.layout_volume));
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The label uses integer division, e.g. 7 of 15 gives 7 * 100 / 15 = 46%.
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max + "%", text(R.id.text_volume));
	}

	/* battery */

	@Test
	public void batteryBroadcastSetsTheBatteryImage() {
		watch();
		// Level 60 of scale 100 maps to the 50 image, and 100 to the full one.
		mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("scale", 100));
		idle();
		assertEquals(R.drawable.energy_50, resId(view(R.id.image_energy).getBackground()));
		mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100).putExtra("scale", 100));
		idle();
		assertEquals(R.drawable.energy_100, resId(view(R.id.image_energy).getBackground()));
	}

	/* USB events */

	@Test
	public void detachStopsAndFinishes() {
		watch();
		// Detaching shows the no-device page, stops playback and finishes the activity.
		mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertTrue(shown(R.id.layout_no_device));
		assertTrue(mActivity.isFinishing());
		assertEquals(0, mActivity.mDVBClient.getQuality());
	}

	@Test
	public void attachWithPermissionReopensTheTuner() {
		open(false);
		// The stick arrives after start, with permission, and is handed over in the attach
		// broadcast.
		UsbDevice stick = StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, true);
		mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
		StartApp.idleUntil(() -> !shown(R.id.layout_no_device));
		assertTrue(shown(R.id.control_bar));
	}

	@Test
	public void grantedPermissionConnects() {
		mService = StartApp.host();
		StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, false);
		// waitForTuner is skipped because, without permission, the loading image stays on screen.
		mController = StartApp.launch();
		mActivity = mController.get();
		idle();
		assertTrue(shown(R.id.image_load));
		StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, true);
		// The permission reply is sent on the app's own action, granting access to the stick now
		// marked as permitted.
		mActivity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Only after the grant does the tuner open and the first-run guide appear.
		StartApp.waitForTuner(mActivity);
		assertTrue(shown(R.id.layout_guide));
	}

	/* back key */

	@Test
	public void backAtTopLevelAsksBeforeExiting() {
		watch();
		// First back closes settings, the second hides the control bar, and the third asks before
		// exiting.
		back();
		back();
		assertFalse(shown(R.id.control_bar));
		back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.dialog_text), shadowOf(dialog).getMessage().toString());
		// The negative button keeps the app running; the positive one on the next prompt finishes
		// it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(mActivity.isFinishing());
		back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void backClosesAPageOrStopsAScan() {
		open(true);
		click(R.id.button_guide);
		click(R.id.button_scan);
		// Back during a scan stops it but leaves the settings page open; a second back closes the
		// page.
		back();
		assertEquals(mActivity.getString(R.string.scan_start), text(R.id.button_scan));
		assertTrue(shown(R.id.layout_setting));
		back();
		assertFalse(shown(R.id.layout_setting));
		assertTrue(shown(R.id.control_bar));
	}

	/* share */

	@Test
	public void shareOpensAChooserAndPlaybackGoesOn() {
		watch();
		back();
		click(R.id.button_share);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent carrying the app's share text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mActivity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		// Pausing for the chooser leaves playback running.
		mController.pause();
		assertTrue(mActivity.mDVBClient.getQuality() > 0);
	}

	/* device init progress */

	private int runUntilProgress(View progress) throws InterruptedException {
		// Steps the looper one task at a time so a progress view that shows only briefly is
		// caught; when the looper is idle it sleeps 10 ms for the tuner threads, for at most 500
		// rounds.
		for (int i = 0; i < 500 && progress.getVisibility() != View.VISIBLE; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Returns whatever the visibility is at the end, so a timeout shows up as a failed
		// assertion in the caller.
		return progress.getVisibility();
	}

	@Test
	public void initProgressShowsAPercentageThenTheRoundProgressOnReopen() throws InterruptedException {
		mService = StartApp.host();
		UsbDevice stick = StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, true);
		mController = StartApp.launch();
		mActivity = mController.get();
		assertEquals(View.VISIBLE, runUntilProgress(view(R.id.progress_layout)));
		int progress = ((ProgressBar) view(R.id.progressBar1)).getProgress();
		// A value strictly between 0 and 100, and the text shows the same number with a percent
		// sign.
		assertTrue(progress > 0 && progress < 100);
		assertEquals(progress + "%", text(R.id.progress_txt));
		StartApp.waitForTuner(mActivity);
		assertFalse(shown(R.id.progress_layout));

		// Detach and re-attach the same stick; the reopen shows the round progress instead of the
		// percentage.
		mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
		assertEquals(View.VISIBLE, runUntilProgress(view(R.id.rp1)));
		StartApp.idleUntil(() -> !shown(R.id.rp1));
	}

	@Test
	public void initProgressIsNotShownForOtherSticks() {
		mService = StartApp.host();
		StartApp.plugStick(0x048D, 0x9135, true);
		mController = StartApp.launch();
		mActivity = mController.get();
		// The lambda asserts on every pass that the percentage layout never shows for this stick,
		// until loading ends.
		StartApp.idleUntil(() -> {
			assertFalse(shown(R.id.progress_layout));
			return !shown(R.id.image_load);
		});
		assertTrue(shown(R.id.layout_guide));
	}

	/* screen off */

	@Test
	public void screenOffFinishes() {
		open(true);
		// Screen off finishes the activity.
		mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(mActivity.isFinishing());
		mController.pause().stop().destroy();
		// After destroy, no receiver is left registered for the screen-off action.
		for (ShadowApplication.Wrapper receiver : shadowOf(mActivity.getApplication()).getRegisteredReceivers())
			assertFalse(receiver.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF));
	}
}
