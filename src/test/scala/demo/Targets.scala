/*
 * Defines the demo classes that the agent tests load and profile. App.run calls Service.work,
 * Service.helperSkip and Other.compute, so a report shows which of those calls a configuration
 * picked. AppMain makes one such call on its own thread. LoopMain repeats rounds so that a test
 * can attach to a live JVM. HotMain toggles profiling between reporting steps. Target holds bare
 * and throwing methods for the transformer test.
 */
package demo

import io.zennenex.crux.{HierachicalPerf, ProfileAgent}

// Small apps that the tests run under the agent.

class Service {
  /**
   * The 2 ms sleep gives work a measurable time.
   */
  def work(): Unit = Thread.sleep(2)
  /**
   * Its name contains "Skip", which the tests' EXCLUDE_METHOD_KEYWORDS entry matches, so its
   * absence from a report shows that the exclusion worked.
   */
  def helperSkip(): Unit = ()
}

class Other {
  def compute(): Int = 42
}

class App {
  def run(arg: String): Unit = {
    val service = new Service
    service.work()
    service.helperSkip()
    new Other().compute()
  }
}

object AppMain {
  def main(args: Array[String]): Unit = {
    // The tests pass "hello" as args(0), which becomes the "@hello" report root through the "$1"
    // PERF_START setting.
    val worker = new Thread(new Runnable { def run(): Unit = new App().run(args(0)) })
    worker.start()
    worker.join()
  }
}

class Loop {
  def round(i: Int): Unit = new App().run("round")
}

/** Runs rounds until it is stopped, at most about a minute. */
object LoopMain {
  def main(args: Array[String]): Unit = {
    val loop = new Loop
    // AgentIT waits for this line before attaching.
    println("looping")
    // 1200 rounds with a 50 ms sleep each bound the run at about 60 s.
    for (i <- 0 until 1200) {
      loop.round(i)
      Thread.sleep(50)
    }
  }
}

/** Switches profiling at run time; args(0) is a profile file for fakeAgentReload. */
object HotMain {
  private def step(label: String): Unit = {
    HierachicalPerf.startPerf(label)
    new App().run(label)
    // Each step prints a report whose root is its label, and AgentIT looks up the reports by those
    // labels.
    println(HierachicalPerf.endPerfExtended().report())
  }

  def main(args: Array[String]): Unit = {
    step("plain")
    ProfileAgent.hotProfileMethod("demo.Other", "compute", true)
    ProfileAgent.hotProfileClass("demo.Service", "Svc", true)
    step("on")
    ProfileAgent.hotProfileMethod("demo.Other", "compute", false)
    ProfileAgent.hotProfileClass("demo.Service", "Svc", false)
    step("off")
    ProfileAgent.fakeAgentReload("crux.profile.agent.outer.file=" + args(0))
    step("reloaded")
  }
}

class Target {
  def open(name: String): Unit = ()
  def close(): Unit = ()
  def fail(): Unit = throw new IllegalStateException("fail")
  def failFinally(): Unit = throw new IllegalStateException("fail")
}
