package org.garletia.als.common.cancellation

/**
 * Cooperative cancellation token. Long-running operations should call checkpoint()
 * periodically to observe cancellation.
 */
trait CancellationToken {
  def isCancelled: Boolean
  def checkpoint(): Unit =
    if (isCancelled) throw new CancellationException()

  /**
   * Register an action to run on cancellation. If already cancelled, the action runs immediately.
   * Idempotent actions recommended.
   */
  def onCancel(action: () => Unit): Unit
}

object CancellationToken {
  val never: CancellationToken = new CancellationToken {
    override def isCancelled: Boolean                 = false
    override def onCancel(action: () => Unit): Unit = ()
  }
}

object CancellationSource {
  def apply(): CancellationSource = new CancellationSource
}

final class CancellationSource {
  @volatile private var cancelled = false
  // Callbacks registered before cancellation, run in registration order
  private val callbacks = scala.collection.mutable.ListBuffer[() => Unit]()
  private val lock      = new Object

  val token: CancellationToken = new CancellationToken {
    override def isCancelled: Boolean = cancelled
    override def onCancel(action: () => Unit): Unit = {
      val runNow = lock.synchronized {
        if (cancelled) true
        else { callbacks += action; false }
      }
      // Runs outside the lock, so a slow action never blocks other registrations or cancel().
      if (runNow) safe(action)
    }
  }

  /** Cancel and trigger callbacks exactly once. */
  def cancel(): Unit = {
    // The flag is tested and set under the same lock as onCancel, so each callback runs exactly
    // once: either queued and drained here, or run directly by onCancel. Repeat calls get an empty
    // list.
    val toRun = lock.synchronized {
      if (cancelled) List.empty
      else {
        cancelled = true
        val cbs = callbacks.toList
        callbacks.clear()
        cbs
      }
    }
    toRun.foreach(safe)
  }

  /**
   * Failures are swallowed so one callback cannot stop later ones or escape cancel().
   */
  private def safe(a: () => Unit): Unit =
    try a()
    catch {
      case _: Throwable => // swallow callback failures
    }
}

// Unchecked exception used to abort work cooperatively.
final class CancellationException(msg: String = "Cancelled") extends RuntimeException(msg)
