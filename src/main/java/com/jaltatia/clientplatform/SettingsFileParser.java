package com.jaltatia.clientplatform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class for parsing highly-structured settings files.  
 */
public abstract class SettingsFileParser {
	/**
	 * Contents of the settings file.
	 */
	byte[] mFileBytes;
	
	/**
	 * Handle for native implementation of this object.
	 */
	private long mNativeStorage = 0;
	
	static {
		// Native libraries must be loaded before any native method below is called, including
		// nativeInit in the constructor.
		RuntimeInitializer.loadNativeLibraries();
	}
	
	/**
	 * Constructs an object of SettingFileParser type.
	 */
	public SettingsFileParser() {
		// Creates the native object whose handle is kept in mNativeStorage; every instance owns
		// exactly one.
		nativeInit();
	}
	
	/**
	 * Finalizes the SettingFileParser object 
	 * so that the Java garbage collector will dispose of the native object.
     *
     */
	@Override
	protected void finalize() throws Throwable {
		// Releases the native object before the superclass finalizer runs.
		nativeDelete();
		super.finalize();
	}
	
	/**
	 * Parse from a input stream.
	 * 
	 * @param inStream
	 *            InputStream for the settings file to parse.
	 *            This object is responsible for closing inStream.
	 * @throws IOException
	 *             If an I/O error happens.
	 */
	public void parseStream(InputStream inStream) throws IOException {
		// The stream is closed here, so callers must not reuse it.
		mFileBytes = StreamUtils.readFullyAndClose(inStream);	
		// A false result means an ancillary file was requested through onAdditionalFileRequested;
		// the bytes are kept for continueParse.
		if(nativeParse(mFileBytes, mFileBytes.length)) {
			// all processing has been done; file is no longer needed
			// (if the file is incomplete, we should keep it until
			// additional non-main files have been downloaded)
			mFileBytes = null;
		}
	}

	/**
	 * Called when a requested ancillary file has finished downloading.
	 */
	public void continueParse() {
		// May return false again if a further ancillary file is needed, so the bytes stay held
		// until parsing completes.
		if(nativeContinue()) {
			// all processing has been done; file is no longer needed
			mFileBytes = null;
		}
	}
	
	/**
	 * Gets the value of this setting if configured, or null if unset.
	 * 
	 * @param variableName
	 *            Requested setting name.
	 * @return Setting value, or null if unset.
	 */
	protected abstract String getVariable(String variableName);
	
	/**
	 * Sets the value of this setting.
	 * 
	 * @param variableName
	 *            Setting name.
	 * @param value
	 *            Setting value.
	 */
	protected abstract void setVariable(String variableName, String value);
	
	/**
	 * Called when an additional file is needed to complete parsing.
	 * This method gives the Java App a chance to start the request;
	 * continueParse() is called once the file has been downloaded.
	 * @param relativeFileName
	 * 			The path to the file as specified in the main configuration file.
	 */
	protected abstract void onAdditionalFileRequested(String relativeFileName);
	
	/**
	 * Native implementation.
	 */
	private native void nativeInit();
	private native void nativeDelete();
	private native boolean nativeParse(byte[] fileBytes, int fileLength);
	private native boolean nativeContinue();
}
