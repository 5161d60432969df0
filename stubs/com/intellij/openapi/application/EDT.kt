// Stand-in for the IDE platform that loads this module: its edit thread and its config folder.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.nio.file.Path

val Dispatchers.EDT: CoroutineDispatcher
  get() = Swing

object PathManager {
  @JvmStatic
  fun getOriginalConfigDir(): Path =
    Path.of(System.getProperty("frontend.config.dir") ?: (System.getProperty("user.home") + "/.frontend-split/config"))
}
