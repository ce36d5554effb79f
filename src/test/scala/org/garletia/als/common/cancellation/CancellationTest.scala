/*
 * Tests that cancel runs registered callbacks once each, in registration order, even when cancel
 * is called twice. It goes on past a throwing callback and runs callbacks registered after
 * cancellation at once. checkpoint throws only after cancellation.
 */
package org.garletia.als.common.cancellation

import org.scalatest.funsuite.AnyFunSuite

import scala.collection.mutable.ListBuffer

class CancellationTest extends AnyFunSuite {

  test("cancel runs each callback once, in order, past a failing one, and late ones at once") {
    val source = CancellationSource()
    val calls  = ListBuffer[Int]()
    source.token.onCancel(() => calls += 1)
    source.token.onCancel(() => throw new IllegalStateException("fails"))
    source.token.onCancel(() => calls += 2)
    source.token.checkpoint()
    assert(calls.isEmpty)

    source.cancel()
    source.cancel()
    source.token.onCancel(() => calls += 3)

    assert(calls == List(1, 2, 3))
    assert(source.token.isCancelled)
    assertThrows[CancellationException](source.token.checkpoint())
  }
}
