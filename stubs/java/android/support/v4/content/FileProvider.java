package android.support.v4.content;

/*
 * Stand-in for the Android support library's FileProvider, which no registry reachable here serves.
 * getUriForFile maps a file through the provider's paths xml (its android.support.FILE_PROVIDER_PATHS
 * meta-data) to a content:// URI.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;

public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			PackageManager pm = context.getPackageManager();
			ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
			XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
			String path = file.getCanonicalPath();
			for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
				if (type != XmlPullParser.START_TAG)
					continue;
				File root = null;
				if ("external-cache-path".equals(paths.getName())) {
					root = context.getExternalCacheDir();
				} else if ("cache-path".equals(paths.getName())) {
					root = context.getCacheDir();
				} else if ("files-path".equals(paths.getName())) {
					root = context.getFilesDir();
				}
				if (root == null)
					continue;
				String rootPath = new File(root, paths.getAttributeValue(null, "path")).getCanonicalPath();
				if (path.startsWith(rootPath + File.separator)) {
					return new Uri.Builder().scheme("content").authority(authority)
							.encodedPath(Uri.encode(paths.getAttributeValue(null, "name")) + "/"
									+ Uri.encode(path.substring(rootPath.length() + 1), "/"))
							.build();
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + file);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
