/*
 * Serves registered local files read-only through a content URI, using each file's name as the
 * key. A caller registers a file with addFile before handing out a URI whose last path segment is
 * that name, and calls releaseFile when done. openFile looks the name up in the shared static map
 * and opens the file. getType picks a MIME type from the URI's extension. query, insert, update
 * and delete only log a warning and return null or 0.
 */
package com.jaltatia.ScsCommander.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class TemporaryFileProvider extends ContentProvider {

	private static ScsLog Log = new ScsLog(TemporaryFileProvider.class);
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.jaltatia.ScsCommander.tempfiles/");

	/**
	 * Extension-to-MIME table used by getType; a URI that ends in none of these extensions gets
	 * null.
	 */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put(".wav", "audio/wav");
    }
	/**
	 * Static name-to-absolute-path map shared by all instances and guarded by synchronizing on
	 * itself; because the key is only the file name, two files with the same name in different
	 * directories cannot both be registered, and the later path wins.
	 */
	private static HashMap<String, String> fileMap = new HashMap<String, String>();
    public static void addFile(File file) {
    	Log.d("ScsCommander", "addFile " + file.getAbsolutePath());
    	synchronized (fileMap) {
    		fileMap.put(file.getName(), file.getAbsolutePath());
    	}
    }
    public static void releaseFile(File file) {
    	Log.d("ScsCommander", "releaseFile " + file.getAbsolutePath());
    	synchronized (fileMap) {
    		// Removal is by name alone, so it drops whatever path is currently registered under
    		// that name.
    		fileMap.remove(file.getName());
    	}
    }

	@Override
	public boolean onCreate() {
		Log.d("ScsCommander", "onCreate " + this);
		return true;
	}

	@Override
	public void shutdown() {
		Log.d("ScsCommander", "shutdown " + this);
		super.shutdown();
	}

    @Override
    public String getType(Uri uri) {
    	Log.d("ScsCommander", "getType " + uri.toString());
        String path = uri.toString();
        for (String extension : MIME_TYPES.keySet())
        {
            if (path.endsWith(extension))
                return MIME_TYPES.get(extension);
        }
        return null;
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	Log.d("ScsCommander", "openFile " + uri.toString() + " mode: " + mode);
        String name = uri.getLastPathSegment();
        String path;
        synchronized (fileMap) {
        	path = fileMap.get(name);
        }
        // Throws FileNotFoundException both for a name never registered (or already released) and
        // for a registered path that no longer exists on disk.
        if (path != null) {
        	File file = new File(path);
        	if (file.exists()) {
            	Log.d("ScsCommander", "openFile found file " + path);
        		// The file is opened read-only whatever mode the caller passed.
        		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        	}
        }
    	Log.w("ScsCommander", "openFile file not found " + uri.toString() + " name: " + name + " path: " + path);
    	throw new FileNotFoundException(uri.getPath());
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
    	Log.w("ScsCommander", "query not implemented " + uri.toString());
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
    	Log.w("ScsCommander", "insert not implemented " + uri.toString());
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
    	Log.w("ScsCommander", "update not implemented " + uri.toString());
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
    	Log.w("ScsCommander", "delete not implemented " + uri.toString());
		return 0;
	}
}
