/*
 * A map whose writes copy the current HashMap, change the copy and then publish it through a
 * volatile field, so reads need no lock and each read sees one whole snapshot. Writes take the
 * instance monitor, and every read goes straight to whichever snapshot is current.
 */
package com.dortelix.sdk.playback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public final class CopyOnWriteMap<K, V> implements Cloneable, java.util.Map<K, V> {
	/**
	 * Once published, a snapshot is never changed again; each write swaps in a new one, so a
	 * reader still holding an old snapshot sees it stay consistent.
	 */
	private volatile java.util.Map<K, V> backingMap;

	public CopyOnWriteMap() {
		backingMap = new HashMap();
	}

	@Override
	public final V put(K key, V value) {
		synchronized (this) {
			// Copying inside the lock stops two concurrent puts from both starting from the same
			// snapshot, which would lose one of the two updates.
			java.util.Map newMap = new HashMap(backingMap);
			V obj = (V) newMap.put(key, value);
			backingMap = newMap;
			return obj;
		}
	}

	@Override
	public final V remove(Object key) {
		synchronized (this) {
			java.util.Map newMap = new HashMap(backingMap);
			V obj = (V) newMap.remove(key);
			backingMap = newMap;
			return obj;
		}
	}

	@Override
	public final void putAll(java.util.Map<? extends K, ? extends V> newData) {
		synchronized (this) {
			java.util.Map newMap = new HashMap(backingMap);
			newMap.putAll(newData);
			backingMap = newMap;
		}
	}

	@Override
	public final void clear() {
		synchronized (this) {
			backingMap = new HashMap();
		}
	}

	@Override
	public final boolean containsKey(Object key) {
		return backingMap.containsKey(key);
	}

	@Override
	public final boolean containsValue(Object value) {
		return backingMap.containsValue(value);
	}

	@Override
	public final Set<java.util.Map.Entry<K, V>> entrySet() {
		// The view wraps the snapshot that is current at call time; later writes replace
		// backingMap, so the view does not show them.
		return Collections.unmodifiableMap(backingMap).entrySet();
	}

	@Override
	public final V get(Object key) {
		return backingMap.get(key);
	}

	@Override
	public final boolean isEmpty() {
		return backingMap.isEmpty();
	}

	@Override
	public final Set<K> keySet() {
		return Collections.unmodifiableMap(backingMap).keySet();
	}

	@Override
	public final int size() {
		return backingMap.size();
	}

	@Override
	public final Collection<V> values() {
		return Collections.unmodifiableMap(backingMap).values();
	}

	@Override
	public final Object clone() {
		try {
			// The clone is shallow, so at first it shares the current snapshot, but writes replace
			// snapshots instead of changing them, so neither map sees the other's later writes.
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		throw new InternalError();
	}
}
