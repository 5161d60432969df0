package com.jetbrains.thinclient

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/** The module's messages: the bundle's text for a key, or the key itself where the bundle has none. */
object PlatformFrontendSplitBundle {
  private val bundle: ResourceBundle? = try {
    ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle")
  }
  catch (e: MissingResourceException) {
    null
  }

  fun message(key: String, vararg params: Any?): String =
    if (bundle?.containsKey(key) == true) MessageFormat.format(bundle.getString(key), *params) else key
}
