/*
 * Keeps a single map from event oid to a JSON record of that event's download, persisted as one
 * JSON string in the app setting "cachedDownloadInfo". The instance loads the setting when it is
 * created. Every read and write goes through useCacheForResult, which locks the map, reloads it
 * from the setting first if isDirty is set, and passes the map to a callback. Adding and removing
 * change the map and then save the whole map back to the setting in a second locked pass.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCache {

	private static EventCache instance;
	
	/**
	 * When true, the next access merges the stored setting into the map before using it; restoring
	 * only adds keys.
	 */
	private boolean isDirty = false;
	/**
	 * Accesses lock on this map object, which is also the lock that synchronizedMap uses, so a
	 * callback's body does not interleave with other cache calls. LinkedHashMap keeps insertion
	 * order.
	 */
	private final Map<String, JSONObject> hiddenCache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
	
    private EventCache() {
    	this.restoreCache();
    }
    
    
	interface UsingCacheForResult<T> {
		public T withCache(final Map<String, JSONObject> cache);
	}
	
	public interface UsingCache {
		public void withCache(final Map<String, JSONObject> cache);
	}
	
	/**
	 * The class lock makes concurrent first calls create only one instance.
	 */
	public synchronized static EventCache getInstance() {
        if(instance == null) {
            instance = new EventCache();
        }
        
        return instance;
    }
	
	<T> T useCacheForResult(final UsingCacheForResult<T> usingCacheForResult) {
		synchronized (hiddenCache) {
			if (isDirty) {
	    		this.restoreCache();
	    		isDirty = false;
	    	}
	    	
	    	return usingCacheForResult.withCache(hiddenCache);
		}
		
	}
	
	void useCache(final UsingCache usingCache) {
		this.useCacheForResult(new UsingCacheForResult<Object>() {
    		@Override
    		public Object withCache(final Map<String, JSONObject> cache) {
    			usingCache.withCache(cache);
    			return null;
    		}
    	});
	}
	
	/**
	 * The save takes the lock again after the callback and writes the whole map as it is at that
	 * moment.
	 */
	public void updateCache(final UsingCache usingCache) {
		this.useCache(usingCache);
    	this.save();
	}
	
	private void restoreCache() {
		
		JSONObject json = (JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);
		
		if (json != null) {
			for (final Iterator<String> keyIterator = json.keys(); keyIterator.hasNext();) {
				String key = keyIterator.next();
				JSONObject value = json.optJSONObject(key);
				
				// Entries whose value is not a JSON object are skipped. Restoring only adds, so
				// keys already in the map are kept.
				// A download mark of an earlier process is dropped: that download died with it.
				if (value != null && !"downloading".equals(value.optString("flag"))) {
					hiddenCache.put(key, value);
				}
			}
		}
	}
	
	protected void save() {
		this.useCache(new UsingCache() {
    		@Override
    		public void withCache(final Map<String, JSONObject> cache) {
    			// The whole map is written as one JSON object keyed by event oid, replacing the
    			// previous setting.
    			SettingsHelper.saveAppSettingValueForName(new JSONObject(cache).toString(), "cachedDownloadInfo");
    		}
    	});
	}
	
	/**
	 * Stores the flag inside the passed object itself and returns that same object. A later add
	 * with the same oid replaces the earlier entry.
	 */
	public JSONObject addEventToCache(final JSONObject event, final String flag) {
		try {
			event.put("flag", flag);
		} catch (JSONException e) {}
		
		final String eventOid = event.optString("oid");
		
    	this.updateCache(new UsingCache() {
    		@Override
    		public void withCache(final Map<String, JSONObject> cache) {
    			cache.put(eventOid, event);
    		}
    	});
    	
    	return event;
	}
	
	public void removeEventFromCache(final String eventOid) {
		
		// A null oid is ignored without saving. Any other oid, even one that is not cached, still
		// removes the entry and rewrites the setting.
		if (eventOid == null) {
			return;
		}
		
		this.updateCache(new EventCache.UsingCache() {
    		@Override
			public void withCache(final Map<String, JSONObject> cache) {
    			cache.remove(eventOid);
			}
    	});
	}
	
	public JSONObject getCachedEvent(final String eventOid) {
		
		// A null or empty oid returns null without taking the lock.
		if (!TextUtils.isEmpty(eventOid)) {
			
			return this.useCacheForResult(new UsingCacheForResult<JSONObject>() {
				@Override
				public JSONObject withCache(final Map<String, JSONObject> cache) {
					return cache.get(eventOid);
				}
			});
		}
		
		return null;
	}
	
}
