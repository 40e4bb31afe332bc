/*
 * Stand-in for the support library's android.support.v4.content.FileProvider, which no registry here serves.
 * It holds only what the app uses: getUriForFile (called by b00li.update.Update for the install intent) and the
 * ContentProvider that the manifest's <provider> entry declares. The <files-path> entries of its
 * "android.support.FILE_PROVIDER_PATHS" meta-data map content://<authority>/<name>/<path> to files under getFilesDir().
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

	// name -> root folder, from the <files-path> entries of the paths meta-data of the provider of authority
	private static Map<String, File> _roots(Context context, String authority) {
		try {
			PackageManager pm = context.getPackageManager();
			ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
			XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
			Map<String, File> roots = new HashMap<>();
			for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
				// Only <files-path> entries are read, unlike the support library, which also maps
				// cache-path, external-path and its other root tags.
				if (type == XmlPullParser.START_TAG && "files-path".equals(xml.getName()))
					roots.put(xml.getAttributeValue(null, "name"),
						new File(context.getFilesDir(), xml.getAttributeValue(null, "path")).getCanonicalFile());
			}
			return roots;
		} catch (Exception e) {
			throw new IllegalArgumentException("No paths for " + authority, e);
		}
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			String path = file.getCanonicalPath();
			for (Map.Entry<String, File> root : _roots(context, authority).entrySet()) {
				String rootPath = root.getValue().getPath() + "/";
				if (path.startsWith(rootPath))
					return new Uri.Builder().scheme("content").authority(authority)
						.encodedPath("/" + Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(rootPath.length()), "/")).build();
			}
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException("Not under a configured root: " + file);
	}

	private File _file(Uri uri) {
		String name = uri.getPathSegments().get(0);
		File root = _roots(getContext(), uri.getAuthority()).get(name);
		if (root == null)
			throw new IllegalArgumentException("Unknown root: " + uri);
		return new File(root, uri.getPath().substring(name.length() + 2));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(_file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File f = _file(uri);
		// The projection is ignored and both columns always come back, unlike the support library,
		// which returns only the requested display-name and size columns.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { f.getName(), f.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = _file(uri).getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The support library deletes the file and returns 1 or 0; this stub throws instead.
		throw new UnsupportedOperationException("No deletes");
	}
}
