// Stand-in for the IDE platform's telemetry: tracers come from OpenTelemetry's global instance.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

class Scope(val name: String)

object TelemetryManager {
  fun getTracer(scope: Scope): Tracer = GlobalOpenTelemetry.getTracer(scope.name)
}
