package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.google.gson.Gson
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** Keeps the session fingerprint as a JSON file in the config folder. */
class FingerprintJsonManager {
  val file: Path = PathManager.getOriginalConfigDir().resolve("session-fingerprint.json")

  fun writeSessionFingerprint(fingerprint: ClientFingerprint) {
    Files.createDirectories(file.parent)
    Files.writeString(file, Gson().toJson(fingerprint))
  }
}
