// Stand-in for the rd protocol library's lifetimes: actions run in reverse order when the lifetime ends.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  fun onTermination(action: () -> Unit) {
    val ended = synchronized(actions) { if (alive) actions.add(action); !alive }
    if (ended) action()
  }

  fun terminate() {
    val toRun = synchronized(actions) { alive = false; actions.reversed().also { actions.clear() } }
    toRun.forEach { it() }
  }

  /**
   * On an ended lifetime this stub still runs opening, then terminationAction at once; rd throws
   * instead.
   */
  fun <T> bracketOrThrow(opening: () -> T, terminationAction: () -> Unit): T = opening().also { onTermination(terminationAction) }

  companion object {
    inline fun <T> using(block: (Lifetime) -> T): T {
      val lifetime = Lifetime()
      try {
        return block(lifetime)
      }
      finally {
        lifetime.terminate()
      }
    }
  }
}
