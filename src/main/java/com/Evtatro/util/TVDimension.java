/*
 * Finds a dimension by its name, then builds that dimension's lock for each rating from
 * AssetsUtil's grid and overlays the line saved in the preferences. setLockStatus changes only the
 * requested ratings and writes the whole line back. isBlocked applies these locks to one rating,
 * and only while the parental-control switch is on.
 */
package com.Evtatro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The V-Chip rating dimensions of region 1 and which of their ratings are locked.
 * The locks are kept in the "config" preferences, one line a dimension.
 */
public class TVDimension {
	private static final String SHARE_FILE = "config";
	private static final String SHARE_PARENT_CONTROL = "parent_control";
	/**
	 * selectByName gives null for any other region, and isBlocked lets any rating from another
	 * region through.
	 */
	private static final int REGION = 1;
	private static final String[] NAMES = { "All", "Fantasy violence", "Violence", "Sex", "Language", "Dialogue" };
	private static final String[] RATINGS = { "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA" };

	/**
	 * The public constructor leaves the context null and the index 0, so only instances from
	 * selectByName or isBlocked can read or save locks.
	 */
	private Context mContext;
	private int mIndex;

	/**
	 * Being a non-static inner class, a rating can only be created through a TVDimension instance;
	 * toString gives, for example, "1 3 4".
	 */
	public class VChipRating {
		public int region;
		public int dimension;
		public int value;

		public VChipRating(int region, int dimension, int value) {
			this.region = region;
			this.dimension = dimension;
			this.value = value;
		}

		@Override
		public String toString() {
			return region + " " + dimension + " " + value;
		}
	}

	public TVDimension() {
	}

	private TVDimension(Context context, int index) {
		mContext = context;
		mIndex = index;
	}

	public static TVDimension selectByName(Context context, int region, String name) {
		// The region test sits in the loop condition, so a wrong region returns null at once;
		// names match exactly, for example "Violence" gives index 2.
		for (int i = 0; region == REGION && i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return new TVDimension(context, i);
			}
		}
		return null;
	}

	// -1: the dimension has no such rating; 0 unlocked; 1 locked. Before anything is saved, the
	// parental grid's first state, which AssetsUtil keeps rating by rating
	private int[] getDefaults() {
		AssetsUtil assets = new AssetsUtil(mContext, null);
		assets.initPGList();
		int[] locks = new int[RATINGS.length];
		for (int i = 0; i < locks.length; i++) {
			// The grid is laid out rating by rating, six dimensions each: TV-PG (3) of "Sex" (3)
			// sits at 3 * 6 + 3 = 21.
			locks[i] = assets.getPGList().get(i * NAMES.length + mIndex);
		}
		return locks;
	}

	private int[] getLocks() {
		int[] locks = getDefaults();
		String saved = mContext.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getString("vchip_" + mIndex, null);
		if (saved != null) {
			String[] fields = saved.split(",");
			// Saved fields override defaults only as far as both reach: a shorter line leaves the
			// later ratings at their defaults, and extra fields are ignored.
			for (int i = 0; i < locks.length && i < fields.length; i++) {
				locks[i] = Integer.parseInt(fields[i]);
			}
		}
		return locks;
	}

	public int[] getLockStatus(String[] abbrev) {
		int[] locks = getLocks();
		int[] status = new int[abbrev.length];
		for (int i = 0; i < abbrev.length; i++) {
			int rating = ratingIndex(abbrev[i]);
			// An unknown abbreviation also reports -1, the same as a rating that the dimension
			// lacks.
			status[i] = rating < 0 ? -1 : locks[rating];
		}
		return status;
	}

	public void setLockStatus(String[] abbrev, int[] status) {
		int[] defaults = getDefaults();
		int[] locks = getLocks();
		for (int i = 0; i < abbrev.length; i++) {
			int rating = ratingIndex(abbrev[i]);
			// status is read in step with abbrev; unknown abbreviations and ratings whose default
			// is -1 are never changed.
			if (rating >= 0 && defaults[rating] != -1) {
				locks[rating] = status[i];
			}
		}
		StringBuilder saved = new StringBuilder();
		for (int i = 0; i < locks.length; i++) {
			// All six values are written, for example "-1,0,1,1,0,0", in the form that getLocks
			// splits back.
			saved.append(i == 0 ? "" : ",").append(locks[i]);
		}
		mContext.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).edit().putString("vchip_" + mIndex, saved.toString()).commit();
	}

	private static int ratingIndex(String abbrev) {
		for (int i = 0; i < RATINGS.length; i++) {
			if (RATINGS[i].equals(abbrev)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isBlocked(Context context, VChipRating rating) {
		// A rating with no dimension or value in the tables is treated as not blocked.
		if (rating == null || rating.region != REGION || rating.dimension < 0 || rating.dimension >= NAMES.length
				|| rating.value < 0 || rating.value >= RATINGS.length) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		if (!sp.getBoolean(SHARE_PARENT_CONTROL, false)) {
			return false;
		}
		// Only 1 blocks; 0 and -1 let the programme through.
		return new TVDimension(context, rating.dimension).getLocks()[rating.value] == 1;
	}
}
