package com.intellij.remoteDev.util

/** Settings of the local user of the client. */
object LocalUserSettings {
  @Volatile
  var userName: String = ""
}
