/*
 * Imitates the support library's FileProvider, but rereads the paths xml on every call and
 * understands only files-path, cache-path and external-cache-path, where the library also knows
 * external-path and others.
 */
package android.support.v4.content;

/*
 * Stand-in for the Android support library's FileProvider, which no registry reachable here serves.
 * getUriForFile maps a file through the provider's paths xml (its android.support.FILE_PROVIDER_PATHS
 * meta-data) to a content:// URI, and openFile opens the file behind such a URI read-only.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

	/* the paths xml of the provider: each path's name to its root folder */
	private static Map<String, File> getRoots(Context context, String authority) {
		Map<String, File> roots = new LinkedHashMap<String, File>();
		try {
			PackageManager pm = context.getPackageManager();
			ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
			XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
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
				if (root != null)
					roots.put(paths.getAttributeValue(null, "name"),
							new File(root, paths.getAttributeValue(null, "path")).getCanonicalFile());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
		}
		return roots;
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve " + file, e);
		}
		// The first matching root in xml order wins, where the library picks the most specific
		// one.
		for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if (path.startsWith(rootPath + File.separator)) {
				return new Uri.Builder().scheme("content").authority(authority)
						.encodedPath(Uri.encode(root.getKey()) + "/"
								+ Uri.encode(path.substring(rootPath.length() + 1), "/"))
						.build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + file);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		File root = segments.isEmpty() ? null : getRoots(getContext(), uri.getAuthority()).get(segments.get(0));
		if (root != null) {
			File file = new File(root, String.join(File.separator, segments.subList(1, segments.size())));
			String path;
			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				throw new FileNotFoundException("Failed to resolve " + uri);
			}
			if (path.startsWith(root.getPath() + File.separator))
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		throw new FileNotFoundException("Failed to find configured root that contains " + uri);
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
