/*
 * Unit tests for HierachicalPerf's per-perf tree of timed levels and for PerfNode merging. The
 * tests drive the global startPerf, profile, profileStart, profileEnd and endPerf calls and then
 * check the indented report lines. They cover nesting, exception and missing-end flags, merging of
 * repeated names, the node limit and takeLast handoff.
 */
package io.zennenex.crux

import org.junit.Assert._
import org.junit.{Before, Test}

class HierachicalPerfTest {
  /**
   * Matches the time prefix of a report line, such as "1.23 ms, ".
   */
  private val Ms = "\\d+\\.\\d\\d ms, "

  /**
   * enabled is global state, so it is set before every test.
   */
  @Before def enable(): Unit = HierachicalPerf.enabled.set(true)

  private def lines(hp: HierachicalPerf): Seq[String] = hp.report().split("\r?\n").toSeq

  @Test def reportsNestedLevels(): Unit = {
    HierachicalPerf.startPerf("Total")
    HierachicalPerf.profile("a") {
      HierachicalPerf.profileStart("b")
      HierachicalPerf.profileEnd()
    }
    val hp = HierachicalPerf.endPerf().get
    val report = lines(hp)
    assertEquals(3, report.size)
    assertTrue(report.mkString("\n"), report(0).matches(Ms + "Total") &&
      report(1).matches("  " + Ms + "a") && report(2).matches("    " + Ms + "b"))
    // The qtrace form puts depth, then a number, then the name on each line.
    val qtrace = hp.reportExtended(forQtrace = true).toSeq
    assertTrue(qtrace.mkString("\n"), qtrace(0).matches("0, \\d+, Total") && qtrace(2).matches("2, \\d+, b"))
    // A perf with profiling off for its thread leaves the previous perf's levels alone.
    HierachicalPerf.startPerf("Off", false)
    HierachicalPerf.profileStart("c")
    HierachicalPerf.profileEnd()
    // Only the root line is expected, because profiling was off for this perf.
    assertEquals(Seq("Off"), lines(HierachicalPerf.endPerf().get).map(_.split(", ").last))
  }

  @Test def flagsExceptionsAndMissingEnds(): Unit = {
    HierachicalPerf.startPerf("Total")
    val thrown = new IllegalStateException("boom")
    try {
      HierachicalPerf.profile("fails") { throw thrown }
      fail("profile must rethrow")
    } catch {
      case e: IllegalStateException => assertSame(thrown, e)
    }
    HierachicalPerf.profileStart("open")
    val report = lines(HierachicalPerf.endPerf().get)
    // The thrown exception is rethrown unchanged and recorded on its level. A profileStart that
    // never ends is reported as "miss end info".
    assertTrue(report.mkString("\n"), report(1).matches("  " + Ms + "fails, exception: true") &&
      report(2) == "  miss end info, open")
  }

  @Test def mergesMoreThanSixSameNameChildren(): Unit = {
    HierachicalPerf.startPerf("Total")
    (1 to 6).foreach(_ => HierachicalPerf.profile("x") {})
    // Up to six same-name children are still listed separately.
    assertEquals(6, lines(HierachicalPerf.getLast().get).count(_.matches("  " + Ms + "x")))
    HierachicalPerf.profileStart("x")
    // The seventh "x" collapses all seven into one line that shows the call count and carries the
    // exception flag.
    HierachicalPerf.profileEnd(true)
    val report = lines(HierachicalPerf.endPerf().get)
    assertTrue(report.mkString("\n"), report.size == 2 && report(1).matches("  " + Ms + "x, exception: true, call: 7"))
  }

  @Test def leavesOutLevelsPastMaxNodeNum(): Unit = {
    // With a limit of 3, only Total, l1 and l2 are kept, and a header line reports the limit. The
    // limit is global, so it is reset to 100 afterwards.
    HierachicalPerf.maxLevelNum.set(3)
    try {
      HierachicalPerf.startPerf("Total")
      (1 to 4).foreach(i => HierachicalPerf.profile("l" + i) {})
      val report = lines(HierachicalPerf.endPerf().get)
      assertEquals("Current perf result exceed max node num: 3", report.head)
      assertEquals(Seq("Total", "l1", "l2"), report.tail.map(_.split(", ").last))
    } finally {
      HierachicalPerf.maxLevelNum.set(100)
    }
  }

  @Test def takeLastHandsOverAndClears(): Unit = {
    HierachicalPerf.startPerf("Total")
    // takeLast returns the current perf and clears it, so getLast and endPerf both find nothing
    // afterwards.
    assertEquals("Total", HierachicalPerf.takeLast().get.name())
    assertEquals(None, HierachicalPerf.getLast())
    assertEquals(None, HierachicalPerf.endPerf())
  }

  @Test def combinesSameNameChildrenAtEveryDepth(): Unit = {
    val root = new PerfNode("root")
    def node(name: String, parent: PerfNode, nanos: Long): PerfNode = {
      val n = new PerfNode(name, parent)
      n.info = new LevelInfo(0, nanos)
      n
    }
    val x1 = node("x", root, 10)
    node("y", root, 100)
    val x2 = node("x", root, 20)
    node("z", x1, 1)
    node("z", x2, 2)
    // The two "x" nodes merge to 10+20=30 ns and are placed after "y". Their "z" children merge to
    // 1+2=3 ns, and 30 ns prints as "0.00 ms".
    root.combineSameNameChildrenFromRoot()
    val children = root.children()
    assertEquals(Seq("y", "x"), children.map(_.name).toSeq)
    assertEquals("0.00 ms, x, call: 2", children(1).toReadableInfo())
    assertEquals(30L, children(1).info.timeInNanos)
    assertEquals(Seq("z"), children(1).children().map(_.name).toSeq)
    assertEquals(3L, children(1).children()(0).info.timeInNanos)
  }
}
