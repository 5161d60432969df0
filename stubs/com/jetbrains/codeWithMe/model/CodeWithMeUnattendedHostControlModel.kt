// Stand-in for the rd protocol library's generated unattended host control model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.framework.RdOptionalProperty

class CodeWithMeUnattendedHostControlModel {
  val checkLicense = RdCall<Unit, Boolean>()
  val isPluginEnabled = RdCall<String, Boolean>()
  val licensingFacadeJson = RdOptionalProperty<String>()
}

/**
 * Unbound here; rd's generated accessor also binds the model to the protocol.
 */
val IProtocol.codeWithMeUnattendedHostControlModel: CodeWithMeUnattendedHostControlModel
  get() = getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class) { CodeWithMeUnattendedHostControlModel() }
