package com.jetbrains.thinclient.connection

/** Why a connection ended for good. */
enum class ConnectionCode(val value: Int) {
  USER_CANCELED(1),
  UNEXPECTED_ERROR(2),
  FORCED_DISCONNECT(3),
  UNDETERMINED_PRODUCT_CODE(4),
}
