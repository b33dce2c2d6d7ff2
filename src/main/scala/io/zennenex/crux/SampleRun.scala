/*
 * Drives HierachicalPerf through nested, unpaired and exception-interrupted profile calls and
 * prints what endPerf returns. IgnoreException swallows every Throwable so later steps still run.
 */
package io.zennenex.crux

object SampleRun {

  def IgnoreException[T](func: => T):T =
  {
    try
    {
      func
    }
    catch {
      case e: Throwable =>
        // Any Throwable, fatal ones included, is swallowed; the caller gets null, or zero when T
        // is a primitive such as Int.
        null.asInstanceOf[T]
    }
  }

  def runOneRound(throwException: Boolean): Unit =
  {
    HierachicalPerf.startPerf("Total")
    IgnoreException(
      HierachicalPerf.profile("a1")
      {
        IgnoreException{
          HierachicalPerf.profileStart("a2")
          HierachicalPerf.profile("a3")
          {
            // Each of the first two profileStart("a4") calls is followed by a throw, so no
            // profileEnd follows it.
            IgnoreException {
              HierachicalPerf.profileStart("a4")
              throw new RuntimeException("xxx")
            }
            IgnoreException {
              HierachicalPerf.profileStart("a4")
              throw new RuntimeException("xxx")
            }
            HierachicalPerf.profileStart("a4")
            HierachicalPerf.profileEnd(false)
          }
          HierachicalPerf.profileStart("a5")
          HierachicalPerf.profileEnd()
          HierachicalPerf.profileStart("a5")
          HierachicalPerf.profileEnd()
          // The body throws, so the profileEnd(false) below is never reached and the outer
          // IgnoreException ends the a2 block.
          HierachicalPerf.profile("a55"){
            throw new RuntimeException("xxxxx")
          }
          HierachicalPerf.profileEnd(false)
        }
      }
    )

    // A true flag skips endPerf, so the next round calls startPerf again without an endPerf in
    // between.
    if (throwException)
      throw new RuntimeException("xxxxxxxx")

    HierachicalPerf.endPerf().foreach( hp =>
      println(hp.report())
    )
  }

  def main(args: Array[String]) {
    IgnoreException(runOneRound(true))
    IgnoreException(runOneRound(false))
    IgnoreException(runOneRound(true))
    IgnoreException(runOneRound(false))
  }
}
