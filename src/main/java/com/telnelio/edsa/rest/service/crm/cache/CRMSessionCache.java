/*
 * Holds tenant and agent objects by id in an access-ordered LinkedHashMap, so both recover and
 * admit mark an entry as most recently used. Each put that pushes the size past maxSize evicts the
 * least recently used entry. Both access methods lock the cache instance.
 */
package com.telnelio.edsa.rest.service.crm.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Cache of the resolved tenants and agents, shared by all services. Entries are kept by reference
 * (a caller may change a recovered object in place). When the cache limit is reached the least
 * recently used entry is dropped.
 */
public final class CRMSessionCache {

	private final Logger logger = Logger.getLogger(CRMSessionCache.class.getName());

	/** Cache limit: the maximum number of entries kept. */
	private int maxSize = 1000;

	/**
	 * Example with maxSize 2: admit a, admit b, recover a, then admit c leaves a and c, because
	 * the read moved a after b in the access order.
	 */
	private final Map<String, Object> entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, Object> eldest) {
			return size() > maxSize;
		}
	};

	/**
	 * @return the object cached under the key, or null
	 */
	public final synchronized Object recover(final String key) {
		return entries.get(key);
	}

	/**
	 * Caches the object under the key, replacing any earlier one.
	 */
	public final synchronized void admit(final String key, final Object value) {
		logger.debug("---Inside admit key: " + key);
		entries.put(key, value);
	}

	public final void setMaxSize(final int maxSize) {
		this.maxSize = maxSize;
	}
}
