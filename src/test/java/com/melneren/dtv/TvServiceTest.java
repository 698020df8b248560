/*
 * Robolectric tests that host the tvservice service through StartApp, plug a tuner stick and
 * connect a DVBClient, then check the client's calls against the answers and events that come
 * back: channel scans, playback and channel moves, the transponder list, timeshift, and the
 * DVBDataProvider tables with syncDatabase. setUp keeps a fixed order: host the service, plug the
 * stick, connect, wait for onConnected, then require open_device to return 0. Every DVBEvent is
 * kept as a "type:value:msg" string in mEvents, which the listener fills and the tests read back.
 */
package com.melneren.dtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBDataProvider;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.tvservice.tvservice;
import com.Evtatro.util.AssetsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** DVBClient's calls through tvservice to the tuner and back, and the EPG/channel store. */
@RunWith(RobolectricTestRunner.class)
public class TvServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is type, value and message joined by colons. The listener and lastEvent lock on
	 * the list, so the list stays consistent whichever thread delivers the events.
	 */
	private final List<String> mEvents = new ArrayList<String>();
	private ServiceController<tvservice> mService;
	private DVBClient mClient;
	/**
	 * Set by onConnected and polled by StartApp.idleUntil in setUp. open_device is called only
	 * after it turns true.
	 */
	private boolean mConnected;

	@Before
	public void setUp() {
		// The controller that host returns is kept so tearDown can hand it back to StartApp.stop.
		mService = StartApp.host();
		StartApp.plugStick(StartApp.STICK_VENDOR, StartApp.STICK_PRODUCT, true);
		mClient = new DVBClient(mApp);
		mClient.setEventListener(new DVBClient.OnEventListener() {
			public void onEvent(DVBClient client, DVBEvent event) {
				synchronized (mEvents) {
					// A null message is printed as "null" by string concatenation, which is why
					// the playback test compares against "4:1:null".
					mEvents.add(event.type + ":" + event.value + ":" + event.msg);
				}
			}

			public void onConnected(DVBClient client) {
				mConnected = true;
			}
		});
		mClient.connect();
		// connect is not assumed to finish at once: the test blocks until the listener reports the
		// connection, and only then is the device opened.
		StartApp.idleUntil(() -> mConnected);
		assertEquals(0, mClient.open_device());
	}

	@After
	public void tearDown() {
		// Stops the hosted service after every test, so the next setUp starts from a new service
		// and client.
		StartApp.stop(mService);
	}

	private String lastEvent() {
		synchronized (mEvents) {
			// Returns "" rather than failing on an empty list, so the endsWith and equals checks
			// can poll before any event has arrived.
			return mEvents.isEmpty() ? "" : mEvents.get(mEvents.size() - 1);
		}
	}

	/** The tuner reads the country list where MainActivity copies it. */
	private void scan() {
		new AssetsUtil(mApp, mApp.getFilesDir().getPath()).initAssetsResource();
		// Index 1 is the UK entry of the country list, as UtilTest shows.
		mClient.setCountryIndex(1);
		assertEquals(0, mClient.startSearchChannel());
		// Progress events read "2:percent:frequency;percent". The scan is finished only when 101
		// is reported for 858000, the last frequency, which comes after that frequency's 100.
		StartApp.idleUntil(() -> lastEvent().endsWith("858000;101"));
	}

	@Test
	public void scanEventsCarryFrequencyAndProgressAndEndAt101() {
		scan();
		assertEquals(6, mClient.getChannelSize());
		assertTrue(mEvents.contains("3:0:BBC ONE"));
		// The table has 49 frequencies, so the first step reports 1*100/49 = 2 at 474000.
		assertTrue(mEvents.contains("2:2:474000;2"));
		assertTrue(mEvents.contains("2:100:858000;100"));
		assertEquals("Sky News", mClient.getChannelName(5));
		assertEquals(4165, mClient.get_channel_serviceId(0));
		assertEquals(256, mClient.getPmtPid(0));
	}

	@Test
	public void scanOutsideTheCountrysTableIsRefused() {
		new AssetsUtil(mApp, mApp.getFilesDir().getPath()).initAssetsResource();
		// Country 3 uses frequency table 2, which starts at 57000. 474000 is not in that table, so
		// scan_transponder answers -1. The index stays set afterwards.
		mClient.setCountryIndex(3);
		assertEquals(-1, mClient.scan_transponder(474000, 858000, 0, 0));
		assertEquals(4, mClient.getCountrylist());
		assertEquals(3, mClient.getCountryIndex());
	}

	@Test
	public void playChannelMovesAndTracksAnswerFromTheTuner() {
		scan();
		// getdvbInfo answers 2, the DVB-T system value that PadTVJni uses.
		assertEquals(2, mClient.getdvbInfo());
		mClient.startPlay(3);
		// startPlay has already reported its type 4 event when it returns, because no wait comes
		// before this check.
		assertTrue(lastEvent().equals("4:1:null"));
		// Strength and quality are both expected to give 84 while channel 3 is playing.
		assertEquals(84, mClient.getStrength());
		assertEquals(84, mClient.get_quality());
		// Each move stores the channel it leaves. From 3, up goes to 4 and down goes back to 3
		// (previous is now 4), so back returns 4.
		assertEquals(4, mClient.setchannelUp());
		assertEquals(3, mClient.setchannelDown());
		assertEquals(4, mClient.setBackChannel());
		mClient.setCurrentChannelIndex(5);
		// With six channels, up from the last index 5 wraps to (6 + 6) % 6 = 0.
		assertEquals(0, mClient.setchannelUp());
		mClient.set_channel_audiolist(1);
		assertEquals(1, mClient.get_channel_audiolist(0));
		// Once audio track 1 is selected, channel 3's info reports 303 as its current audio pid.
		assertEquals(303, mClient.get_channel_info(3).getInt("Audio_pid"));
		mClient.set_channel_subtitlelist(2);
		assertEquals(2, mClient.get_channel_subtitlelist(0));
		mClient.setAspectRatio(3);
		assertEquals(3, mClient.getAspectRatio());
		mClient.set_scan_mode(1);
		assertEquals(1, mClient.get_scan_mode());
		// The answer echoes the configuration argument, 1.
		assertEquals(1, mClient.SetDVBMode(0, 1));
		mClient.stopPlay();
		// After stopPlay, no channel is tuned, so quality falls to 0. getDev_no gives 0 while the
		// device is open and -1 after close_device.
		assertEquals(0, mClient.getQuality());
		assertEquals(0, mClient.getDev_no());
		mClient.close_device();
		assertEquals(-1, mClient.getDev_no());
	}

	@Test
	public void transpondersAreKeptByIndex() {
		// addTransponder returns the new entry's position. setTransponder replaces index 1.
		// Removing index 0 then shifts 490000 down to index 0. An index past the end is refused
		// with -1.
		assertEquals(0, mClient.addTransponder(474000, 8, 0));
		assertEquals(1, mClient.addTransponder(482000, 8, 0));
		assertEquals(0, mClient.setTransponder(490000, 8, 0, 1));
		assertEquals(490000, mClient.getTransponderlist(1));
		assertEquals(0, mClient.removeTransponder(0));
		assertEquals(490000, mClient.getTransponderlist(0));
		assertEquals(-1, mClient.removeTransponder(5));
	}

	@Test
	public void timeshiftAnswersOnlyWhileShifting() {
		// Every timeshift call answers -1 until startTimeShifting and again after
		// stopTimeShifting.
		assertEquals(-1, mClient.pauseTimeshift());
		assertEquals(0, mClient.startTimeShifting(0, "/tmp/shift.ts"));
		assertEquals(tvservice.MSG_TIMESHIFT_READY + ":0:null", lastEvent());
		assertEquals(30, mClient.seekTimeshift(30, 0));
		// Flag 0 seeks to an absolute position (30). Any other flag adds to the current one, so 30
		// + 10 = 40.
		assertEquals(40, mClient.seekTimeshift(10, 1));
		assertEquals(4, mClient.fastForwardTimeshift(4));
		// Backward speed is returned negated: a multiple of 2 gives -2.
		assertEquals(-2, mClient.fastBackwardTimeshift(2));
		assertEquals(0, mClient.pauseTimeshift());
		assertEquals(0, mClient.resumeTimeshift());
		mClient.stopTimeShifting();
		assertEquals(-1, mClient.playTimeshift());
	}

	/**
	 * Builds an evt_table row for service 2 on transport 1, named "event <id>", with the given
	 * times and sub_flag.
	 */
	private static ContentValues event(int eventId, int start, int end, int subFlag) {
		ContentValues values = new ContentValues();
		values.put("db_ts_id", 1);
		values.put("db_srv_id", 2);
		values.put("event_id", eventId);
		values.put("name", "event " + eventId);
		values.put("start", start);
		values.put("end", end);
		values.put("sub_flag", subFlag);
		return values;
	}

	/**
	 * Reads the name column in cursor order and closes the cursor, so callers pass the query
	 * result directly.
	 */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext())
			names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		cursor.close();
		return names;
	}

	@Test
	public void providerQueriesInsertsUpdatesAndDeletesBothTables() {
		ContentResolver resolver = mApp.getContentResolver();
		resolver.insert(DVBClient.TABLE_EVENT, event(1, 200, 300, 0));
		Uri second = resolver.insert(DVBClient.TABLE_EVENT, event(2, 100, 200, 0));
		// The sort argument carries a LIMIT clause, so only the earliest start comes back: event
		// 2, starting at 100.
		assertEquals("[event 2]", names(resolver.query(DVBClient.TABLE_EVENT, null, "db_srv_id=2", null, "start limit 1")).toString());
		ContentValues rename = new ContentValues();
		rename.put("name", "renamed");
		// The Uri returned by insert ends in the row's db_id, so the update matches exactly one
		// row.
		assertEquals(1, resolver.update(DVBClient.TABLE_EVENT, rename, "db_id=" + second.getLastPathSegment(), null));
		// Sorted by start, the renamed event 2 (100) comes before event 1 (200).
		assertEquals("[renamed, event 1]", names(resolver.query(DVBClient.TABLE_EVENT, null, null, null, "start ASC")).toString());
		// A null selection deletes every event row and reports the count, 2.
		assertEquals(2, resolver.delete(DVBClient.TABLE_EVENT, null, null));

		ContentValues channel = new ContentValues();
		channel.put("name", "BBC ONE");
		resolver.insert(DVBClient.TABLE_CHANNEL, channel);
		assertEquals("[BBC ONE]", names(resolver.query(DVBClient.TABLE_CHANNEL, null, null, null, null)).toString());
		assertEquals(1, resolver.delete(DVBClient.TABLE_CHANNEL, "name='BBC ONE'", null));
		try {
			// A path that names no table must throw IllegalArgumentException. If the query
			// returns, the AssertionError fails the test.
			resolver.query(Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/other"), null, null, null, null);
			throw new AssertionError("unknown table answered");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void syncDatabaseCopiesEventsToTheFileDatabase() {
		ContentResolver resolver = mApp.getContentResolver();
		resolver.insert(DVBClient.TABLE_EVENT, event(1, 100, 200, 1));
		Uri other = resolver.insert(DVBClient.TABLE_EVENT, event(2, 200, 300, 0));
		// With -1, only event 1 (sub_flag 1) is expected in filedb.evt_table. Passing event 2's
		// db_id then copies that row as well.
		mClient.syncDatabase(DVBClient.TABLE_EVENT, -1);
		assertEquals("[event 1]", names(DVBDataProvider.getDatabase().getReadableDatabase().rawQuery("select * from filedb.evt_table", null)).toString());
		mClient.syncDatabase(DVBClient.TABLE_EVENT, Integer.parseInt(other.getLastPathSegment()));
		assertEquals("[event 1, event 2]", names(DVBDataProvider.getDatabase().getReadableDatabase().rawQuery("select * from filedb.evt_table order by start", null)).toString());
	}
}
