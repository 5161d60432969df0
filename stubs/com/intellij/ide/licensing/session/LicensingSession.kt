// Stand-in for the licensing service's sessions. A new session asks each plugin whether the backend has it enabled,
// hands the facade to its callback and reports the licence check: the licence server stand-in always refuses.
package com.intellij.ide.licensing.session

import com.intellij.ide.licensing.LicensedProduct
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.LicensingFacade
import com.intellij.util.Producer
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

class LicensedPlugin private constructor(val id: PluginId, val isEnabled: Producer<Boolean>) {
  companion object {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(name: String, id: PluginId, productCode: String?, releaseDate: String, releaseVersion: String, optional: Boolean,
               isEnabled: Producer<Boolean>): LicensedPlugin = LicensedPlugin(id, isEnabled)
  }
}

abstract class LicensingSession(
  product: LicensedProduct,
  plugins: List<LicensedPlugin>,
  project: Future<Project>,
  onLicenseChecked: (Project, Boolean) -> Unit,
  onLicensingFacade: (Project, LicensingFacade) -> Unit,
) {
  init {
    val enabled = plugins.filter { it.isEnabled.produce() }.map { it.id.idString }
    onLicensingFacade(project.get(), LicensingFacade(product.productCode, enabled))
    onLicenseChecked(project.get(), false)
  }
}

@Suppress("UNUSED_PARAMETER")
class ProductLicensingSession(
  product: LicensedProduct, releaseDate: String, releaseVersion: String, name: String, hostStamp: String,
  plugins: List<LicensedPlugin>, flsUrl: String?, project: Future<Project>, onLicenseChecked: (Project, Boolean) -> Unit,
  onLicensingFacade: (Project, LicensingFacade) -> Unit, configDir: File,
) : LicensingSession(product, plugins, project, onLicenseChecked, onLicensingFacade)

@Suppress("UNUSED_PARAMETER")
class PluginLicensingSession(
  product: LicensedProduct, releaseVersion: String, name: String, plugins: List<LicensedPlugin>, flsUrl: String?,
  project: Future<Project>, onLicenseChecked: (Project, Boolean) -> Unit, onLicensingFacade: (Project, LicensingFacade) -> Unit,
  configDir: File,
) : LicensingSession(product, plugins, project, onLicenseChecked, onLicensingFacade) {
  companion object {
    const val productCode = "PX"
  }
}

class LicensingSessionManager private constructor() {
  private val sessions = ConcurrentHashMap<String, LicensingSession>()

  fun getOrCreateSession(sessionId: String, create: (String) -> LicensingSession): LicensingSession =
    sessions.computeIfAbsent(sessionId, create)

  fun releaseSession(sessionId: String) {
    sessions.remove(sessionId)
  }

  companion object {
    val SESSION_ID_KEY = Key<String>("licensing.session.id")

    private val instance = LicensingSessionManager()

    @JvmStatic
    fun getInstance(): LicensingSessionManager = instance

    /** The stand-in's facade request completes at once, for the given project. */
    @JvmStatic
    fun requestLicensingFacade(project: Project): Future<Project> = CompletableFuture.completedFuture(project)
  }
}
