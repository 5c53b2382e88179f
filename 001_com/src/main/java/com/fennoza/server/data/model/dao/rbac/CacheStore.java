/*
 * Joins JCache loading and writing with a way to visit every stored key-value pair.
 */
package com.fennoza.server.data.model.dao.rbac;

import java.util.function.BiConsumer;

import javax.cache.integration.CacheLoader;
import javax.cache.integration.CacheWriter;

public interface CacheStore<K, V> extends CacheLoader<K, V>, CacheWriter<K, V> {

	void applyToAll(final BiConsumer<K, V> consumer);
	
}
