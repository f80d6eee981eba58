/*
 * Resolves an extension to a UniversalContactDescriptor through the app's UniversalContactProvider
 * and caches the resolved UniqueKey per extension. An extension that did not resolve is cached as
 * a null entry. With a cached key, the descriptor is fetched synchronously and the answer goes out
 * through processResult. A cached null answers not-found at once. Otherwise the provider's async
 * lookup runs, and its callback fills the cache and answers through postResult.
 */
package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.HashMap;
import java.util.Map;

public class CachingExtensionMapper
{
	private static ScsLog Log = new ScsLog(CachingExtensionMapper.class);

	/**
	 * Each extension is in one of three states: absent means never looked up, a null value means
	 * no contact was found, and a non-null key points at the contact.
	 */
	private Map<String, UniqueKey> mUniversalContactUniqueIdCache = new HashMap<String, UniqueKey>();

	public CachingExtensionMapper()
	{
	}

	public void getContactDescriptor(final String extension,
			final AsyncResultHandler<UniversalContactDescriptor> asyncResultHandler)
	{
		// A null or empty extension is answered not-found immediately and never touches the cache.
		if(extension == null || extension.length() <= 0)
		{
			asyncResultHandler.processResult(ScsResult.SCS_NOT_FOUND, null);
			return;
		}

		UniversalContactProvider ucp = ScsCommander.getInstance().getUniversalContactProvider();

		UniqueKey key = mUniversalContactUniqueIdCache.get(extension);
		if(key != null)
		{
			Log.d("ScsCommander", "getContactDescriptor: recalled from cache: "+extension);
			// The key is re-resolved on every hit, so a contact that has since vanished gives
			// not-found while its stale key stays in the map.
			UniversalContactDescriptor ucd = ucp.getContactDescriptor(key);
			if(ucd != null)
				asyncResultHandler.processResult(ScsResult.SCS_OK, ucd);
			else
				asyncResultHandler.processResult(ScsResult.SCS_NOT_FOUND, null);
		}
		else
		{
			// A null from get is ambiguous, and containsKey separates a cached no-match from an
			// extension never checked.
			if(mUniversalContactUniqueIdCache.containsKey(extension))
			{
				Log.d("ScsCommander", "getContactDescriptor: recalled no-contact from cache: "+extension);
				asyncResultHandler.processResult(ScsResult.SCS_NOT_FOUND, null);
			}
			else
				ucp.getContactDescriptorByExtension(extension, new AsyncResultHandler<UniversalContactDescriptor>()
				{
					@Override
					public void processResult(ScsResult result, UniversalContactDescriptor ucd)
					{
						// Any result other than SCS_OK is cached as a no-match, so the lookup is
						// not retried until clearCache().
						if(result == ScsResult.SCS_OK)
						{
							Log.d("ScsCommander", "getContactDescriptor: caching map from "+extension+" to "+ucd.getUniqueKey());
							mUniversalContactUniqueIdCache.put(extension, ucd.getUniqueKey());
							// Fresh lookups answer with postResult, while cache hits above call
							// processResult directly, so a handler can be reached either way.
							asyncResultHandler.postResult(ScsResult.SCS_OK, ucd);
						}
						else
						{
							Log.d("ScsCommander", "getContactDescriptor: number did not resolve to contact "+extension);
							// Cache no-match.  Stored as null so that you can tell the
							// difference between not checked and not a contact
							mUniversalContactUniqueIdCache.put(extension, null);
							asyncResultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
						}
					}
				});
		}
	}

	public void clearCache()
	{
		mUniversalContactUniqueIdCache.clear();
	}
}
