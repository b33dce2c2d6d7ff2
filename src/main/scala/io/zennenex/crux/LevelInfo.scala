/*
 * Records a traced call's start and end in nanoseconds, merges records of repeated calls into one,
 * and renders them as text. An endNano of -1 marks a missing end: combine turns it into missInfo,
 * and timeInNanos uses the stored timeCost whenever callCount is not 1.
 */
package io.zennenex.crux

import scala.collection.mutable

class LevelInfo(val startNano: Long, var endNano: Long, val callCount: Int = 1, var hasException: Boolean = false, val missInfo: Boolean = false, val timeCost: Long = -1) {

  def combine(another: LevelInfo): LevelInfo = {
    // Either side lacking an end flags the merged record; max still keeps a known end, e.g. ends
    // -1 and 500 give 500.
    if (this.endNano == -1 || another.endNano == -1) {
      new LevelInfo(Math.min(this.startNano, another.startNano),
        Math.max(this.endNano, another.endNano),
        this.callCount + another.callCount,
        this.hasException || another.hasException,
        true,
        this.timeInNanos + another.timeInNanos
      )
    } else {
      new LevelInfo(Math.min(this.startNano, another.startNano),
        Math.max(this.endNano, another.endNano),
        this.callCount + another.callCount,
        this.hasException || another.hasException,
        timeCost = this.timeInNanos + another.timeInNanos
      )
    }
  }

  /**
   * A single call's duration is end minus start, e.g. start 100 and end 350 give 250.
   */
  final def timeInNanos(): Long = if (callCount != 1) {
    timeCost
  } else if (endNano != -1) {
    endNano - startNano
  } else { // if (callCount == 1 && endNano == -1). miss all call Info, we cannot get duration.
    -1
  }

  def toReadableString(name: String): String = {
    val buffer = new mutable.ArrayBuffer[String]
    // Nanoseconds divide by 1e6, so 2500000 prints "2.50 ms".
    buffer += (if (endNano == -1) "miss end info"
    else f"${timeInNanos / 1e6}%.2f ms")
    buffer += name
    if (hasException) buffer += "exception: true"
    if (callCount != 1) buffer += s"call: $callCount"
    if (missInfo) buffer += "miss some call info"
    buffer.mkString(", ")
  }

  def toQtraceLog(name: String): String = {
    val buffer = new mutable.ArrayBuffer[String]()
    // Raw nanoseconds are kept here.
    buffer += (if (endNano == -1) "miss end info" else f"${timeInNanos}%s")
    val nameBuffer = new StringBuilder(name)
    // Flags join the name text instead of becoming separate buffer entries.
    if (hasException) nameBuffer.append(", exception: true")
    if (callCount != 1) nameBuffer.append(s", call: $callCount")
    if (missInfo) nameBuffer.append(", miss some call info")
    buffer += nameBuffer.toString
    buffer.mkString(", ")
  }
}
