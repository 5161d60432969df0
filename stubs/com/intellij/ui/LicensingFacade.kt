// Stand-in for the licensing service's facade: what is licensed, as JSON. The stand-in never holds a licence.
package com.intellij.ui

import com.google.gson.Gson

class LicensingFacade(val productCode: String, val enabledPlugins: List<String>) {
  val licensed: Boolean = false

  override fun toString(): String = Gson().toJson(this)
}
