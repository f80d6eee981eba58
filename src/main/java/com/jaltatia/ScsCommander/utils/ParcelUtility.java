package com.jaltatia.ScsCommander.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Turns a Parcelable into a string fit for shared preferences (the marshalled parcel in Base64)
 * and back. The string holds the class name, so it can only be read back by the same build of
 * the class.
 */
public class ParcelUtility {

	/**
	 * @return the string, or null on failure
	 */
	public static String marshallObject(Parcelable object) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(object, 0);
			return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * @return the object, or null when the string cannot be read back
	 */
	public static Object unMarshallObject(String marshalled, ClassLoader classLoader) {
		if (marshalled == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			byte[] bytes = Base64.decode(marshalled, Base64.NO_WRAP);
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return parcel.readParcelable(classLoader);
		} catch (Exception e) {
			return null;
		} finally {
			parcel.recycle();
		}
	}
}
