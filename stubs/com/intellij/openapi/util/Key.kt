// Stand-in for the IDE platform's typed keys and the user data that objects hold under them.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(val name: String)

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

fun <T : Any> UserDataHolderBase.removeUserData(key: Key<T>) = putUserData(key, null)
