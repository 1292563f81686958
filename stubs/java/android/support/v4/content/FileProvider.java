// Stand-in for android.support.v4.content.FileProvider (support library, served only as an AAR).
// The app declares it in its manifest, with its shared folders in res/xml/file_paths.xml (one
// <external-path>: a folder on external storage), and asks getUriForFile for the content:// address
// of a photo file it hands to the camera. What the other apps do with such an address is stood in
// for too: the camera opens the file to write the photo, a mail app opens it to read and asks its
// name and size. Nothing else: no other folder kinds, no inserts, updates or deletes.
// An address is content://<authority>/<folder name>/<path of the file inside that folder>.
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
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
    /** Name of the provider's manifest meta-data that points at the folders xml. */
    private static final String FOLDERS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The content:// address of file, which must lie in one of the folders shared by authority. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        for (Map.Entry<String, File> folder : sharedFolders(context, authority).entrySet()) {
            String inside = folder.getValue().getPath() + File.separator;
            if (path.startsWith(inside)) {
                return new Uri.Builder().scheme("content").authority(authority).appendPath(folder.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(inside.length()), "/")).build();
            }
        }
        throw new IllegalArgumentException(file + " is in no folder that " + authority + " shares");
    }

    /** The camera writes the photo, a mail app reads the attachment. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The name and size of the file (the columns asked for among those two; both when none are named). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        String[] asked = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        List<String> columns = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (String column : asked) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                row.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(row.toArray());
        return cursor;
    }

    /** Not known here: no caller asks. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the FileProvider stand-in only opens files and tells their name and size");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the FileProvider stand-in only opens files and tells their name and size");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the FileProvider stand-in only opens files and tells their name and size");
    }

    /** The file an address of this provider names; it must stay inside its folder. */
    private File fileOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File folder = segments.isEmpty() ? null : sharedFolders(getContext(), uri.getAuthority()).get(segments.get(0));
        if (folder == null) {
            throw new IllegalArgumentException(uri + " names no shared folder");
        }
        File file = canonical(new File(folder, TextUtils.join(File.separator, segments.subList(1, segments.size()))));
        if (!file.getPath().startsWith(folder.getPath() + File.separator)) {
            throw new SecurityException(uri + " leads out of its shared folder");
        }
        return file;
    }

    /**
     * Folder name to folder, from the xml named by the manifest's meta-data of the provider with that
     * authority. Read on each call: external storage is a different folder from one test to the next.
     */
    private static Map<String, File> sharedFolders(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo provider = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser xml = provider == null ? null : provider.loadXmlMetaData(pm, FOLDERS_META_DATA);
        if (xml == null) {
            throw new IllegalArgumentException("no provider " + authority + " with " + FOLDERS_META_DATA + " in the manifest");
        }
        Map<String, File> folders = new HashMap<>();
        try {
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG || xml.getDepth() == 1) {
                    continue;
                }
                if (!"external-path".equals(xml.getName())) {
                    throw new IllegalArgumentException("<" + xml.getName() + "> in the folders of " + authority
                            + ": the stand-in knows <external-path> only");
                }
                String path = xml.getAttributeValue(null, "path");
                folders.put(xml.getAttributeValue(null, "name"),
                        canonical(new File(Environment.getExternalStorageDirectory(), path == null ? "" : path)));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("the folders xml of " + authority + " does not read", e);
        } finally {
            xml.close();
        }
        return folders;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(file + " does not resolve", e);
        }
    }
}
