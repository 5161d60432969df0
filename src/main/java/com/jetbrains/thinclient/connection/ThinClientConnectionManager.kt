package com.jetbrains.thinclient.connection

import java.net.InetAddress

object ThinClientConnectionManager {
  /** This machine's host name. */
  fun getHostName(): String = InetAddress.getLocalHost().hostName
}
