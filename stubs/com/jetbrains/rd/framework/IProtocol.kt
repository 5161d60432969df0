// Stand-in for the rd protocol library: a protocol with its lifetime and model extensions, calls and properties.
// Both sides share one model in this process; the side that answers a call sets its handler.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

interface IProtocol {
  val lifetime: Lifetime

  fun <T : Any> getOrCreateExtension(type: KClass<T>, create: () -> T): T
}

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  fun sync(request: TReq): TRes = (handler ?: error("no handler for this call"))(request)
}

class RdOptionalProperty<T : Any> {
  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
  }
}
