package com.valsafen.android.internal.util

import java.util.Collections
import java.util.Objects

internal abstract class ReadOnlyMap<K, V> protected constructor(data: MutableMap<K, V>) {

  private val _data: MutableMap<K, V> = data

  /**
   * This is an unmodifiable view over the same backing map, created once. Entries added later by
   * put still show up in it.
   */
  val data: Map<K, V> by lazy {
    Collections.unmodifiableMap(_data)
  }

  @Suppress("UNUSED")
  fun containsKey(key: K): Boolean {
    return _data.containsKey(key)
  }

  override fun equals(other: Any?): Boolean {
    // The instance check assures that subclasses are only compared with their peers and not with other classes derived from this base class.
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val that = other as ReadOnlyMap<K, V>
    return this._data == that._data
  }

  @Suppress("UNCHECKED_CAST")
  @Throws(ClassCastException::class)
  operator fun <T: V> get(key: K): T? {
    return _data[key] as T?
  }

  /**
   * This hashes only the backing map, which matches equals.
   */
  override fun hashCode(): Int {
    return Objects.hash(_data)
  }

  fun put(key: K, value: V) {
    _data[key] = value
  }
}
