// Stand-in for the IDE platform's application (user data only) and its producer type.
package com.intellij.util

import com.intellij.openapi.util.UserDataHolderBase

val application: UserDataHolderBase = UserDataHolderBase()

fun interface Producer<T> {
  fun produce(): T
}
