/*
 * Prints tagged INFO and WARN lines to standard output; the warn overload with a Throwable also
 * prints its stack trace.
 */
package io.zennenex.crux

object ProfileLogUtils {
  private val PROFILE_TAG: String = "[CruxProfileAgent] "

  def logInfo(str: => String) {
    println(PROFILE_TAG + "[INFO] " + str)
  }

  def logWarn(str: => String, e: Throwable) {
    println(PROFILE_TAG + "[WARN] " + str)
    e.printStackTrace
  }

  def logWarn(str: => String) {
    println(PROFILE_TAG + "[WARN] " + str)
  }

}
