/*
 * Resolves private members of FrontendConnectionHandler by numeric id through reflection and packs
 * call arguments into arrays for Method.invoke. A caller gets a Method from method with its access
 * checks turned off, then invokes it with args or noArgs. An id with no entry throws
 * NoSuchMethodException.
 */
package com.intellij.ide.access.reflect

import com.intellij.platform.frontend.split.connection.FrontendConnectionHandler
import kotlinx.coroutines.flow.StateFlow
import java.lang.reflect.Method
import kotlin.coroutines.Continuation

/** Finds the members that callers name by id, and packs their arguments. */
object MemberLookup {
  private val handler = FrontendConnectionHandler::class.java

  /**
   * Entries are lambdas, so getDeclaredMethod runs again on each lookup.
   */
  private val members: Map<Long, () -> Method> = mapOf(
    941327273455189799L to { handler.getDeclaredMethod("serverUri", handler) },
    941270366832203603L to { handler.getDeclaredMethod("sessionName", handler) },
    945283009726563921L to {
      handler.getDeclaredMethod("connectWithUserName", StateFlow::class.java, String::class.java, Continuation::class.java)
    },
    942194981252891561L to { handler.getDeclaredMethod("logger") },
  )

  fun args(vararg values: Any?): Array<out Any?> = values

  fun noArgs(): Array<out Any?> = emptyArray()

  @Suppress("UNUSED_PARAMETER")
  fun method(id: Long, key: Long): Method =
    (members[id] ?: throw NoSuchMethodException("no member for id $id"))().apply { isAccessible = true }
}
