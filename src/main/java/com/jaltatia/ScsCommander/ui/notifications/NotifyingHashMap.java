package com.jaltatia.ScsCommander.ui.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf.ScsNotifyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Map whose entries each own a system notification. Notifications are published and cleared only
 * in endTransaction. An XOR of all value hashes, persisted in shared preferences, decides whether
 * a batch is audible.
 */
public class NotifyingHashMap<K,V extends Hashable> {

    private static ScsLog Log = new ScsLog(NotifyingHashMap.class);
	
	private HashMap<K, NotificationElement> mNotificationsMap = new HashMap<K, NotificationElement>();

	private LinkedHashMap<K, V> mValuesMap = new LinkedHashMap<K, V>();
	private ArrayList<NotificationElement> mNotificationsAddedInTransaction = new ArrayList<NotificationElement>();
	private ArrayList<NotificationElement> mNotificationsRemovedInTransaction = new ArrayList<NotificationElement>();

	private boolean mTransactionInProgress;
	/**
	 * The first transaction compares against the persisted hash, so refilling the map with the
	 * same values after a restart or clear stays quiet.
	 */
	private boolean mFirstTransactionSinceClear;
	private int mTransactionStartHashSnapshot;
	private SharedPreferences mSharedPreferences;
	// The "key" we use (with a type suffix) to store the persisted hash value.
	private String mPersistedHashValueKey;

	// The hash value of the hashMap.  Every added or removed value has its hash XOR'ed into
	// this value.  If after removing notification content our hash map size()==0, we reset the
	// hash to zero for the next batch of notifications we might receive
	private int mCurrentHashValue;

	private static final String PERSISTED_HASH_VALUE_KEY_SUFFIX = "_phvk";

	/**
	 * Constructs an empty NotifyingHashMap
	 */
	public NotifyingHashMap(String notificationKeyId) {
		super();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance()
				.getApplicationContext());

		// Instances with the same notificationKeyId share one persisted hash.
		mPersistedHashValueKey = notificationKeyId + PERSISTED_HASH_VALUE_KEY_SUFFIX;

		mCurrentHashValue = 0;
		initialize();
	}

	/**
	 * Removes all mappings from this map. The map will be empty after this call returns.
	 * The notification manager is cleared of the existing associated notification data.
	 */
	public void clear() {
		initialize();
	}

	private void initialize() {
		// clear associated notifications
		ScsNotificationManagerIf notificationMgr = ScsCommander.getInstance().getNotificationManager();
		// Only notifications published before this call are dismissed, including those removed in
		// an open transaction. Elements added in an open transaction were never published, so
		// clearing the lists is enough for them.
		for (NotificationElement notification : mNotificationsMap.values()) {
			notificationMgr.clearEventNotification(notification.getNotificationId(),
					null, notification.getNotificationType());
		}
		for (NotificationElement notification : mNotificationsRemovedInTransaction) {
			if (!mNotificationsAddedInTransaction.contains(notification)) {
				notificationMgr.clearEventNotification(notification.getNotificationId(),
						notification.getTickerText(), notification.getNotificationType());
			}
		}
		mNotificationsMap.clear();
		mValuesMap.clear();

		mNotificationsAddedInTransaction.clear();
		mNotificationsRemovedInTransaction.clear();

		mTransactionInProgress = false;
		mFirstTransactionSinceClear = true;

		// note that this does NOT reset the persisted hash value
		mCurrentHashValue = 0;

		Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") initialized");
	}

	public void beginTransaction() {
		// A nested begin is ignored, and a single endTransaction closes the transaction.
		if (!mTransactionInProgress) {
			mTransactionInProgress = true;

			// The first transaction after clear starts from the persisted hash value
			if (mFirstTransactionSinceClear) {
				mFirstTransactionSinceClear = false;
				mTransactionStartHashSnapshot = getPersistedHashValue();
				// The map is empty after clear, so the current hash restarts at zero against the
				// persisted snapshot. Example: persisted 5 and re-added values hashing 1 and 4
				// give 5 again, so no sound.
				mCurrentHashValue = 0;
				Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") beginTransaction: first transaction after clear");
			} else {
				mTransactionStartHashSnapshot = mCurrentHashValue;
				Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") beginTransaction");
			}
		}
	}

	public void endTransaction() {
		if (mTransactionInProgress) {
			Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") endTransaction");
			mTransactionInProgress = false;

			boolean audibleNotificationNeeded = false;

			// an audible notification is needed if our hashvalue has changed
			if (mCurrentHashValue != mTransactionStartHashSnapshot) {
				Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") audible notification needed.  Current hash:" + mCurrentHashValue + "; hash at transaction start:" + mTransactionStartHashSnapshot);
				audibleNotificationNeeded = true;
			}
			else {
				Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") audible notification not needed.  Current hash:" + mCurrentHashValue );
			}

			ScsNotificationManagerIf notificationMgr = ScsCommander.getInstance().getNotificationManager();
			// Add newly added notifications
            int publishedNotificationCount=0;
			for (NotificationElement notification : mNotificationsAddedInTransaction) {
				int notificationIconResourceId = notification.getIconResource();
				String notificationTickerText = notification.getTickerText();
				boolean quietNotification;
                if ( audibleNotificationNeeded) {
                    ++publishedNotificationCount;
				    // Only the last added notification may sound, so a batch rings at most once.
				    if (publishedNotificationCount == mNotificationsAddedInTransaction.size()) {
                        quietNotification = false;
                    } else {
                        quietNotification = true;
                    }
                } else {
                    quietNotification = true;
                }
                // Publish all notifications; only the last one may be audible
                notification.setNotificationId(notificationMgr.publishEventNotification(notificationIconResourceId,
								notificationTickerText, quietNotification, notification.getEventTime(),
								notification.getNotificationType()));
			}

			// Clear notifications for any removed notifications
			for (NotificationElement notification : mNotificationsRemovedInTransaction) {
				// Removals are handled after additions, so an entry added and removed in one
				// transaction is published and then cleared.
				notificationMgr.clearEventNotification(notification.getNotificationId(),
										notification.getTickerText(), notification.getNotificationType());
			}

			mNotificationsAddedInTransaction.clear();
			mNotificationsRemovedInTransaction.clear();
		}
	}

	public boolean isInTransaction() {
		return mTransactionInProgress;
	}

	/**
	 * Associates the specified value with the specified key in this map.
	 * If the map previously contained a mapping for the key, the old value is replaced by the
	 * specified value. (A map m is said to contain a mapping for a key k if and only if
	 * m.containsKey(k) would return true.)
	 * 
	 */
	public V put(K key, V value, String notificationTickerText, int notificationIconResourceId,
			             Date notificationEventTime, ScsNotifyType notificationType) {
		boolean mustEndTransaction = false;
		V result;
		// Outside a transaction, this call forms its own single-entry transaction.
		if (!isInTransaction()) {
			beginTransaction();
			mustEndTransaction = true;
		}

		// Replacing a value keeps the existing notification and leaves the hash unchanged, even if
		// the new value's hash differs.
		result = mValuesMap.put(key, value);
		if (result == null) {
			NotificationElement notification = new NotificationElement(value.getHash(),
												notificationTickerText,
												notificationIconResourceId, 
												notificationEventTime,
												notificationType);
			mNotificationsMap.put(key, notification);
			mNotificationsAddedInTransaction.add(notification);

			// The hash is persisted on every change so a restart compares against the latest
			// state.
			updateAndSaveHashValue(value.getHash());
		}

		if (mustEndTransaction) {
			endTransaction();
		}

		return result;
	}

	/**
	 * Get the value associated with a key
	 */
	public V get(K key) {
		return mValuesMap.get(key);
	}

	public V remove(K key, String notificationTickerText, ScsNotifyType notificationType) {
		boolean mustEndTransaction = false;
		V result;
		if (!isInTransaction()) {
			beginTransaction();
			mustEndTransaction = true;
		}

		result = mValuesMap.remove(key);
		NotificationElement notification = mNotificationsMap.remove(key);
		if (notification != null) {
			// These are the ticker text and type that clearEventNotification receives in
			// endTransaction.
			notification.setTickerText(notificationTickerText);
			notification.setNotificationType(notificationType);
			mNotificationsRemovedInTransaction.add(notification);
		}

		// If we had something in our list then our hash value will have changed
		if (result != null) {
			updateAndSaveHashValue(result.getHash());

			/* If our list is now size zero, we want to reset the hash and save the new value
			 * so that the next batch of notifications starts from a zero hash.
			 */
			if (mValuesMap.size() == 0) {
				resetAndSaveHashValue();
			}

		}

		if (mustEndTransaction) {
			endTransaction();
		}

		return result;
	}

	public V silentRemove(K key) {
		// Removes with null ticker text. The notification is still cleared when the transaction
		// ends.
		return remove(key, null, ScsNotifyType.NOTIFY_VM);
	}

	/**
	 * Returns true if this map contains a mapping for the specified key
	 */
	public boolean containsKey(K key) {
		return mValuesMap.containsKey(key);
	}

	/**
	 * Returns a collection view of the values contained in this map. The collection is backed by
	 * the map, so changes to the map are reflected in the collection, and vice-versa. If the map
	 * is modified while an iteration over the collection is in progress (except through the
	 * iterator's own remove operation), the results of the iteration are undefined. The collection
	 * supports element removal, which removes the corresponding mapping from the map, via the
	 * Iterator.remove, Collection.remove, removeAll, retainAll and clear operations. It does not
	 * support the add or addAll operations.
	 */
	public Collection<V> values() {
		// Removing through this view leaves the entry's notification and the hash untouched.
		return mValuesMap.values();
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 */
	public int size() {
		return mValuesMap.size();
	}

	private void resetAndSaveHashValue() {
		Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") resetAndSaveHashValue");
		// An empty map should already XOR to zero. A nonzero value means some value's hash
		// differed between its add and its remove.
		if ( mCurrentHashValue != 0 ) {
			Log.e("ScsCommander", "(" + mPersistedHashValueKey + ") notification hash has been reset; (was " + mCurrentHashValue + ")" );
			mCurrentHashValue=0;
		}
		// commit writes synchronously, so the next start begins from zero.
		mSharedPreferences.edit().putInt(mPersistedHashValueKey, mCurrentHashValue).commit();
	}

	private void updateAndSaveHashValue(int newHashValue) {
		// Adding then removing the same hash restores the previous value, e.g. 0 ^ 6 ^ 6 = 0.
		mCurrentHashValue ^= newHashValue;

		Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") notification hash is now " + mCurrentHashValue + "; (added " + newHashValue + ")" );
		mSharedPreferences.edit().putInt(mPersistedHashValueKey, mCurrentHashValue).commit();
	}

	private int getPersistedHashValue() {
		// 0 when nothing has been saved yet.
		int persistedHashValue = mSharedPreferences.getInt(mPersistedHashValueKey, 0);
		Log.d("ScsCommander", "(" + mPersistedHashValueKey + ") Recalled notification hash is " + persistedHashValue);
		return persistedHashValue;
	}
}
