/*
 * Maps a pair of keys to one value: each distinct pair is appended once to a list, its value is
 * stored under that list index as a string, and both keys also go into a second map so either key
 * can look up its partners.
 */
package com.callavel.d2o.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 二重Key Map. 使用一对Key描述与一对Key对应的值，示例：X基类上面与字段有关系的对象, K1=X, K2= 字段对象,
 * V= 字段在X基类的重定义对象。
 */
public class DKMap<K1, K2, V> {
	// 值按 entries 中的下标存放
	private Map<String, V> values = new LinkedHashMap<String, V>();

	private DHashMap<K1, K2> keyMap = new DHashMap<K1, K2>();
	List<KeyPair<K1, K2>> entries = new ArrayList<DKMap.KeyPair<K1,K2>>();

	public void put(K1 key1, K2 key2, V value) {
		KeyPair<K1, K2> keyPair = new KeyPair<K1, K2>(key1, key2);
		// A linear search by KeyPair.equals; a repeated pair only replaces its value and leaves
		// keyMap and entries unchanged.
		int index = entries.indexOf(keyPair);
		if (index >= 0) {
			values.put(""+index, value);
			return;
		}
		this.keyMap.add(key1, key2);
		entries.add(keyPair);
		// The new pair's index is size minus one, so the third pair is stored under "2".
		values.put(""+(entries.size()-1), value);
	}

	public V get(K1 key1, K2 key2) {
		for(int i = 0; i < entries.size(); i++) {
			KeyPair<K1, K2> item = entries.get(i);
 			if(item.key1.equals(key1) && item.key2.equals(key2)) {
 				return values.get(""+(i));
 			}
		}
		
		return null;
	}

	public Set<K1> getAllKey1s() {
		return this.keyMap.getKeys();
	}

	public Set<K2> getAllKey2s() {
		return this.keyMap.getValues();
	}

	public List<K1> getKey1(K2 key2) {
		return this.keyMap.getKey(key2);
	}

	public List<K2> getKey2(K1 key1) {
		return this.keyMap.getValue(key1);
	}

	/**
	 * Equals the number of distinct pairs, because put adds a value key only alongside a new
	 * entry.
	 */
	public int size() {
		return this.values.size();
	}

	private static class KeyPair<K1, K2> {
		private K1 key1 = null;
		private K2 key2 = null;

		KeyPair(K1 k1, K2 k2) {
			this.key1 = k1;
			this.key2 = k2;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof KeyPair<?, ?>) {
				@SuppressWarnings("unchecked")
				KeyPair<K1, K2> other = (KeyPair<K1, K2>) obj;
				return ((this.key1 == null) ? (other.key1 == null)
						: this.key1.equals(other.key1))
						&& (this.key2 == null ? (other.key2 == null)
								: this.key2.equals(other.key2));
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Weights both hashes and counts a null key as 0, so hashes 1 and 2 give 17+26=43.
			return (this.key1 == null ? 0 : this.key1.hashCode()) * 17
					+ (this.key2 == null ? 0 : this.key2.hashCode()) * 13;
		}
	}
}
