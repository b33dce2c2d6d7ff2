/*
 * Builds a per-thread tree of named timing levels and renders it either as indented text or as
 * lines tagged with their depth. The companion object keeps one HierachicalPerf per thread.
 * startPerf creates it, profileStart/profileEnd or profile open and close levels, and endPerf
 * closes the root and returns the tree. Each instance tracks the open node in parentNode:
 * levelStart descends into a new child, and levelEnd climbs back to that node's parent. Starts and
 * ends must therefore nest. Global switches gate everything, and nothing is recorded until enabled
 * is set.
 */
package io.zennenex.crux

import java.io.{PrintWriter, StringWriter}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

trait WriteLine {
  def writeLine(str: String): Unit
}

/**
 * maxNodeNum caps how many nodes stay attached to the tree, and enabled lets one thread's perf
 * ignore profile calls.
 */
class HierachicalPerf(rootName: String, val enabled: Boolean, val maxNodeNum: Int) {
  def levelStart(name: String): PerfNode = {
    // nodeCount starts at 1 for the root, so with maxNodeNum 100 the 100th level created is the
    // first one started with detachFromParent true.
    nodeCount += 1
    val newLevel = new PerfNode(name, Some(parentNode),
      detachFromParent = nodeCount > maxNodeNum)
    parentNode = newLevel
    newLevel
  }

  def levelEnd(li: PerfNode, hasExceptionDuringLevel: Boolean): Unit = {
    li.finishLevel(hasExceptionDuringLevel)
    parentNode = li.parentLevel()
    // Runs after the climb, so children that share a name under the new current node are merged
    // each time one of them finishes.
    parentNode.combineSameNameChildren()
  }

  def isClosed(): Boolean = closed

  def close(): this.type = {
    rootNode.finishLevel(_hasException = false)
    closed = true
    this
  }

  def getRootNode: PerfNode = rootNode

  def getNodeCount: Int = nodeCount

  def report(): String = {
    val sw = new StringWriter()
    // The println here resolves to the PrintWriter's own method, so each line lands in sw and
    // becomes part of the returned string.
    val pw = new PrintWriter(sw) with WriteLine {
      override def writeLine(str: String): Unit = println(str)
    }
    if (nodeCount >= maxNodeNum) {
      pw.writeLine(s"Current perf result exceed max node num: $maxNodeNum")
    }
    // The tree is walked in pre-order from depth 0, so each node appears before its children.
    dfs(rootNode, pw, 0, forQtrace = false)
    pw.close()
    sw.toString
  }

  /**
   * With forQtrace each entry reads "depth, log", and otherwise it is readable text indented by
   * depth; a cap warning comes first if reached.
   */
  def reportExtended(forQtrace: Boolean): Array[String] = {
    val buffer = ArrayBuffer[String]()
    val pw = new WriteLine {
      override def writeLine(str: String): Unit = buffer += str
    }

    if (nodeCount >= maxNodeNum) {
      pw.writeLine(s"Current perf result exceed max node num: $maxNodeNum")
    }
    dfs(rootNode, pw, 0, forQtrace)
    buffer.toArray
  }

  def name(): String = {
    rootNode.name
  }

  private def dfs(cur: PerfNode, writer: WriteLine, level: Int, forQtrace: Boolean): Unit = {
    // indentation for the current depth
    def offset: String = {
      // scalastyle:off
      "  " * level
      // scalastyle:on
    }

    if (forQtrace) {
      writer.writeLine(s"$level, ${cur.toQtraceLog()}")
    } else {
      writer.writeLine(s"$offset${cur.toReadableInfo()}")
    }
    // Children are written at level + 1, so each deeper node gets two more spaces of indentation,
    // for example four at depth 2.
    cur.children() foreach (dfs(_, writer, level + 1, forQtrace))
  }

  private val rootNode: PerfNode = new PerfNode(rootName, None)
  private var parentNode: PerfNode = rootNode
  private var closed = false
  /**
   * Counts the root, which is why levelStart compares against maxNodeNum after incrementing.
   */
  private var nodeCount = 1
}

// scalastyle:off
object HierachicalPerf {
  private val threadLocalPerf: ThreadLocal[HierachicalPerf] = new ThreadLocal[HierachicalPerf] {
    override def initialValue(): HierachicalPerf = null
  }
  val enabled = new AtomicBoolean(false)
  val printStdoutWhenEndPerf = new AtomicBoolean(false)
  val removePerfWhenEndPerf = new AtomicBoolean(false)
  val callSiteEnabled = new AtomicBoolean(false)
  /**
   * Passed as maxNodeNum to each new perf, so changing it affects only perfs started afterwards.
   */
  val maxLevelNum = new AtomicInteger(100)
  val detectExceptionUsage = new AtomicBoolean(false)

  def startPerf(rootName: String): Unit = {
    startPerf(rootName, true)
  }

  /**
   * Any earlier perf on this thread is discarded, closed or not, and an unclosed one is logged
   * only when detectExceptionUsage is on.
   */
  def startPerf(rootName: String, threadEnabled: Boolean): Unit = {
    if (threadLocalPerf.get() != null) {
      val prevPerf = threadLocalPerf.get()
      if (!prevPerf.isClosed() && detectExceptionUsage.get()) {
        ProfileLogUtils.logInfo(s"Previous HierachicalPerf ${prevPerf.name()} not close successfully.")
      }
      threadLocalPerf.remove()
    }
    // The previous perf's current level must not be closed by a profileEnd of this one.
    curLevel.remove()

    // While profiling is disabled (the default), no perf is created and later profile calls on
    // this thread run untraced.
    if (enabled.get()) {
      threadLocalPerf.set(new HierachicalPerf(rootName, threadEnabled, maxLevelNum.get()))
    }
  }

  private val HP_CLS_NAME: String = classOf[HierachicalPerf].getName
  private val HP_OBJECT_CLS_NAME: String = this.getClass.getName
  private def getCallSite(): String = {
    def trace2String(t: StackTraceElement): String = {
      t.toString
      t.getClassName
    }

    val traces = Thread.currentThread().getStackTrace
    // scalastyle:off
    if (traces.length >= 5) {
      var ret: Option[String] = None
      // The first four frames are skipped; then frames of HierachicalPerf and its companion are
      // passed over. If all remaining frames belong to them, the bottom frame is used.
      var idx = 4
      while (ret.isEmpty && idx < traces.length) {
        val clsName = traces(idx).getClassName
        if (clsName != HP_CLS_NAME &&
          clsName != HP_OBJECT_CLS_NAME) {
          ret = Some(traces(idx).toString)
        }
        idx += 1
      }
      ret.getOrElse(traces.last.toString)
    } else {
      "CallSite N/A"
    }
    // scalastyle:on
  }

  private def getLevelDescription(name: String): String = {
    if (callSiteEnabled.get()) {
      name + s" (${getCallSite()})"
    } else {
      name
    }
  }

  private val curLevel = new ThreadLocal[PerfNode]

  /**
   * Records the new node in curLevel so that the matching profileEnd knows which level to finish.
   */
  def profileStart(name: String): Unit = {
    if (enabled.get()) {
      val hp = threadLocalPerf.get()
      if (hp != null && hp.enabled) {
        val levelDesc = getLevelDescription(name)
        val level = hp.levelStart(levelDesc)
        curLevel.set(level)
      }
    }
  }

  def profileEnd(): Unit = {
    profileEnd(false)
  }

  def profileEnd(hasException: Boolean): Unit = {
    if (enabled.get()) {
      val level = curLevel.get()
      val hp = threadLocalPerf.get()
      if (level != null && hp != null) {
        hp.levelEnd(level, hasException)
        // The perf's open node after levelEnd becomes the level that the next profileEnd will
        // close.
        curLevel.set(hp.parentNode)
      }
    }
  }

  /**
   * The body's value is returned unchanged, and a non-fatal exception marks the level as failed
   * and is rethrown. When profiling is off or the thread has no enabled perf, the body just runs.
   */
  def profile[T](name: String)(func: => T): T = {
    if (enabled.get()) {
      val hp = threadLocalPerf.get()
      if (hp == null || !hp.enabled) {
        return func
      }
      val levelDesc = getLevelDescription(name)
      val level = hp.levelStart(levelDesc)
      var hasException = false
      try {
        func
      } catch {
        case NonFatal(e) =>
          hasException = true
          throw e
      } finally {
        hp.levelEnd(level, hasException)
        curLevel.set(hp.parentNode)
      }
    } else {
      func
    }
  }

  def getLast(): Option[HierachicalPerf] = {
    Option(threadLocalPerf.get())
  }

  def getLastExtended(): HierachicalPerf = {
    threadLocalPerf.get()
  }

  /**
   * Unlike getLast, this detaches the perf from the thread, so later profile calls here are
   * untraced until startPerf runs again.
   */
  def takeLast(): Option[HierachicalPerf] = {
    val ret = Option(threadLocalPerf.get())
    threadLocalPerf.remove()
    ret
  }

  /**
   * Closes the root node and optionally prints and removes the perf. It returns None only when no
   * perf exists on this thread.
   */
  def endPerf(): Option[HierachicalPerf] = {
    if (threadLocalPerf.get() == null) {
      return None
    }
    val ret = threadLocalPerf.get().close()
    if (printStdoutWhenEndPerf.get()) {
      println(ret.report())
    }
    if (removePerfWhenEndPerf.get()) {
      threadLocalPerf.remove()
    }
    Some(ret)
  }

  def endPerfExtended(): HierachicalPerf = {
    // Gives null instead of None when the thread has no perf.
    endPerf().orNull
  }
}
