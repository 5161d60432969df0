// Stand-in for the IDE platform's plugin identifier.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  companion object {
    @JvmStatic
    fun getId(idString: String): PluginId = PluginId(idString)
  }
}
