/*
 * Robolectric tests with native graphics for the helpers the app depends on. ImageUtil must scale
 * a picture into a JPEG of the asked size, creating the target folder and closing its source.
 * AssetsUtil must parse the country file into countries and their frequency lists. TVDimension
 * must give the per-rating lock grid of each V-Chip dimension, keep changes to it, and block a
 * rating only while parental control is on and the cell is locked.
 */
package com.melneren.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.Evtatro.util.AssetsUtil;
import com.Evtatro.util.ImageUtil;
import com.Evtatro.util.TVDimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** ImageUtil, and the rules the app rests on: the country file, the V-Chip locks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The order of these names fixes the column order of every lock array passed to getLockStatus
	 * and setLockStatus.
	 */
	private static final String[] RATINGS = { "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA" };

	@Test
	public void imageScaleZoomWritesAJpegOfTheAskedSizeInANewFolder() throws Exception {
		File source = new File(mApp.getCacheDir(), "source.png");
		// The source is a 400x200 red PNG, so the scaled 100x50 result also changes the size in
		// both directions.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(source)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The thumbs/small folders do not exist yet, so imageScaleZoom has to create them.
		File target = new File(mApp.getCacheDir(), "thumbs/small/source.jpg");
		ImageUtil.imageScaleZoom(source.getPath(), target.getPath(), 100, 50, 80, mApp);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, BitmapFactory reads only the header (mime type and size) and
		// allocates no pixels.
		options.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(target)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(100, options.outWidth);
		assertEquals(50, options.outHeight);
		// the source is read and left closed
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(source.getCanonicalPath().equals(fd.getCanonicalPath()));
	}

	@Test
	public void countryFileGivesEachCountryItsFrequencyList() {
		AssetsUtil assets = new AssetsUtil(mApp, mApp.getFilesDir().getPath());
		assets.initCountryList();
		ArrayList<HashMap<String, Object>> countries = assets.getCountryList();
		// Four countries are expected. UK at position 1 points to frequency list 1, and the
		// country at position 3 points to list 2.
		assertEquals(4, countries.size());
		assertEquals("UK", countries.get(1).get("country_name"));
		assertEquals(R.drawable.country_gb, countries.get(1).get("country_flag"));
		assertEquals(1, countries.get(1).get("country_index"));
		assertEquals(2, countries.get(3).get("country_index"));
		ArrayList<HashMap<String, Object>> lists = assets.getFreqList();
		assertEquals(2, lists.size());
		// freq_index counts from 1, so a country's country_index n names the list at position n -
		// 1, not the list at position n.
		assertEquals(1, lists.get(0).get("freq_index"));
		ArrayList<?> europe = (ArrayList<?>) lists.get(0).get("freq_list");
		assertEquals(49, europe.size());
		// The first list has 49 frequencies starting at 474000. The second has 35 starting at
		// 57000.
		assertEquals(474000, ((HashMap<?, ?>) europe.get(0)).get("freq_item"));
		assertEquals(2, lists.get(1).get("freq_index"));
		assertEquals(57000, ((HashMap<?, ?>) ((ArrayList<?>) lists.get(1).get("freq_list")).get(0)).get("freq_item"));
		assertEquals(35, ((ArrayList<?>) lists.get(1).get("freq_list")).size());
		// read again, the lists are replaced, not doubled
		assets.initCountryList();
		assertEquals(4, assets.getCountryList().size());
	}

	@Test
	public void dimensionLocksStartAsTheParentalGridAndAreKept() {
		// In each array, 1 is locked, 0 is unlocked and -1 marks a rating the dimension does not
		// apply to. "All" starts locked everywhere.
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1 }, TVDimension.selectByName(mApp, 1, "All").getLockStatus(RATINGS));
		assertArrayEquals(new int[] { -1, 1, -1, -1, -1, -1 }, TVDimension.selectByName(mApp, 1, "Fantasy violence").getLockStatus(RATINGS));
		// Dialogue applies only to TV-PG and TV-14, which start locked.
		assertArrayEquals(new int[] { -1, -1, -1, 1, 1, -1 }, TVDimension.selectByName(mApp, 1, "Dialogue").getLockStatus(RATINGS));
		// Only the cells that apply take the new values: the 0s for TV-Y, TV-Y7, TV-G and TV-MA
		// leave the -1 cells as they were. A fresh selectByName sees the change, so the grid is
		// stored, not just changed on the returned object.
		TVDimension.selectByName(mApp, 1, "Dialogue").setLockStatus(RATINGS, new int[] { 0, 0, 0, 0, 1, 0 });
		assertArrayEquals(new int[] { -1, -1, -1, 0, 1, -1 }, TVDimension.selectByName(mApp, 1, "Dialogue").getLockStatus(RATINGS));
		// A region without dimensions and a name that is not defined both give null.
		assertEquals(null, TVDimension.selectByName(mApp, 2, "All"));
		assertEquals(null, TVDimension.selectByName(mApp, 1, "Horror"));
	}

	@Test
	public void ratingIsBlockedOnlyWhenControlIsOnAndItIsLocked() {
		TVDimension dimensions = new TVDimension();
		TVDimension.VChipRating violenceTV14 = dimensions.new VChipRating(1, 2, 4);
		TVDimension.VChipRating violenceTVG = dimensions.new VChipRating(1, 2, 2);
		// While parent_control is unset, nothing is blocked, even a locked cell.
		assertFalse(TVDimension.isBlocked(mApp, violenceTV14));
		mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("parent_control", true).commit();
		assertTrue(TVDimension.isBlocked(mApp, violenceTV14));
		assertFalse(TVDimension.isBlocked(mApp, violenceTVG));
		// A null rating is never blocked, and neither is one from region 2, which has no
		// dimensions.
		assertFalse(TVDimension.isBlocked(mApp, null));
		assertFalse(TVDimension.isBlocked(mApp, dimensions.new VChipRating(2, 2, 4)));
		// Only the TV-14 cell of Violence is written. Unlocking it is expected to lift the block
		// on violenceTV14.
		TVDimension.selectByName(mApp, 1, "Violence").setLockStatus(new String[] { "TV-14" }, new int[] { 0 });
		assertFalse(TVDimension.isBlocked(mApp, violenceTV14));
	}
}
