/*
 * Launches the packaged agent jar in child JVMs and checks their console output. Each test builds
 * a temporary config file with conf and passes it through agent as the outer-file option, or hands
 * it to ProfileAgent.main for a live attach. run collects the merged stdout and stderr and the
 * exit code. report then pulls the names under a given root line. The tests cover a launch-time
 * agent, the local-support and disabled switches, attaching twice to a running loop, runtime
 * toggling, the sample run and the config dump.
 */
package io.zennenex.crux

import java.io.File
import java.nio.file.{Files, Paths}
import java.util.regex.Pattern

import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/** Runs the packaged agent jar in child JVMs, as its users do. */
class AgentIT {
  /**
   * The build must set crux.agent.jar and crux.test.classes; the compiled demo classes plus the
   * jar form the child classpath.
   */
  private val jar = new File(System.getProperty("crux.agent.jar")).getAbsolutePath
  private val classPath = System.getProperty("crux.test.classes") + File.pathSeparator + jar
  private val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString

  private def start(args: String*): Process =
    // Merging stderr into stdout lets every assertion search a single stream.
    new ProcessBuilder((java +: args): _*).redirectErrorStream(true).start()

  private def run(args: String*): (Int, String) = {
    val process = start(args: _*)
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    val out = Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), out)
  }

  /**
   * Each line is written newline-terminated in UTF-8 to a temp file that is deleted when the test
   * JVM exits.
   */
  private def conf(lines: String*): String = {
    val file = File.createTempFile("crux", ".conf")
    file.deleteOnExit()
    Files.write(file.toPath, lines.mkString("", "\n", "\n").getBytes("UTF-8"))
    file.getAbsolutePath
  }

  private def agent(options: String): String = s"-javaagent:$jar=$options"

  /** The report printed with the given root: its root line and the indented lines below it. */
  private def report(out: String, root: String): Seq[String] = {
    val lines = out.split("\r?\n").toSeq
    // The root line must look like "12.34 ms, @hello". Every following line indented by at least
    // two spaces is kept and reduced to its second comma field, so "  0.50 ms, @Svc.work" gives
    // "@Svc.work".
    val from = lines.indexWhere(_.matches("\\d+\\.\\d\\d ms, " + Pattern.quote(root)))
    assertTrue(s"no report of $root in:\n$out", from >= 0)
    lines.drop(from + 1).takeWhile(_.startsWith("  ")).map(_.split(", ")(1))
  }

  /**
   * appConf starts and prints a perf at App.run using its first argument as the root name. It
   * profiles Service's public methods under the abbreviation Svc, skips names containing Skip, and
   * profiles Other.compute.
   */
  private val appConf = Seq("ENABLED:true", "PERF_START:", "demo.App run true false $1", "PERF_END:", "demo.App run",
    "PRINT_PERF:", "demo.App run", "CLASSES:", "demo.Service Svc", "EXCLUDE_METHOD_KEYWORDS:", "Skip",
    "METHODS:", "demo.Other compute")

  @Test def profilesAnAppFromItsLaunch(): Unit = {
    val debugPath = Files.createTempDirectory("crux-debug")
    val (code, out) = run(agent("crux.profile.agent.outer.file=" + conf(appConf :+ s"DEBUG_PATH:$debugPath": _*)),
      "-cp", classPath, "demo.AppMain", "hello")
    assertEquals(out, 0, code)
    // helperSkip is missing because of the Skip keyword.
    assertEquals(Seq("@Svc.Service", "@Svc.work", "@Other.compute"), report(out, "@hello"))
    // With DEBUG_PATH set, the rewritten Service bytes are expected under the debug directory.
    assertTrue(Files.exists(debugPath.resolve("demo/Service.class")))
  }

  @Test def localSupportAndDisabledSwitches(): Unit = {
    val file = "crux.profile.agent.outer.file=" + conf(appConf: _*)
    // With local support on, the agent prints per-class injection counts and no report is
    // expected.
    val (_, local) = run(agent(file + ",crux.profile.agent.local.support=true"), "-cp", classPath, "demo.AppMain", "hello")
    assertTrue(local, local.contains("Class: demo.App, inject 0 normal profiling methods, 0 special methods.") &&
      local.contains("Class: demo.Other, inject 1 normal profiling methods") && !local.contains("@hello"))
    // The system property turns the agent off even though the javaagent option is given.
    val (_, disabled) = run("-Dcrux.profile.agent.enabled=false", agent(file), "-cp", classPath, "demo.AppMain", "hello")
    assertTrue(disabled, disabled.contains("Crux profile agent is not enabled.") && !disabled.contains("@hello"))
  }

  @Test def attachesToARunningJvm(): Unit = {
    val target = start("-cp", classPath, "demo.LoopMain")
    val out = new StringBuffer
    val reader = new Thread(new Runnable {
      def run(): Unit = Source.fromInputStream(target.getInputStream).getLines().foreach(l => out.append(l).append('\n'))
    })
    reader.start()
    def await(text: String): Unit = {
      val deadline = System.currentTimeMillis() + 30000
      while (!out.toString.contains(text) && System.currentTimeMillis() < deadline) Thread.sleep(100)
      assertTrue(s"no '$text' in:\n$out", out.toString.contains(text))
    }
    try {
      await("looping")
      // The arguments are the target pid, the jar path and the agent options.
      ProfileAgent.main(Array(target.pid().toString, jar, "crux.profile.agent.outer.file=" + conf("ENABLED:true",
        "PERF_START:", "demo.Loop round", "PERF_END:", "demo.Loop round", "PRINT_PERF:", "demo.Loop round",
        "CLASSES:", "demo.Service Svc")))
      await(", @Svc.work")
      // The second attach only adds Other.compute, and the agent is expected to log a relaunch.
      ProfileAgent.main(Array(target.pid().toString, jar,
        "crux.profile.agent.outer.file=" + conf("METHODS:", "demo.Other compute")))
      await("Re-launching Crux profile agent")
      await("@Other.compute")
      val text = out.toString
      // Goes from the first "@Other.compute" back to the nearest preceding "ms, @Loop" root line,
      // then to that line's start. helperSkip shows up here because this config has no exclude
      // keyword.
      val firstReportWithOther = text.lastIndexOf('\n', text.lastIndexOf("ms, @Loop", text.indexOf("@Other.compute"))) + 1
      assertEquals(Seq("@Svc.Service", "@Svc.work", "@Svc.helperSkip", "@Other.compute"),
        report(text.substring(firstReportWithOther), "@Loop"))
    } finally {
      target.destroy()
    }
    // Running the jar with no arguments is expected to print usage and exit with code 255.
    val (code, usage) = run("-jar", jar)
    assertTrue(usage, code == 255 && usage.contains("ProfileAgent [PID] [AGENT_PATH_ACCESSIBLE_BY_REMOTE_JVM]"))
  }

  @Test def switchesProfilingFromTheApp(): Unit = {
    val (code, out) = run(agent("crux.profile.agent.outer.file=" + conf("ENABLED:true")), "-cp", classPath,
      "demo.HotMain", conf("METHODS:", "demo.Other compute"))
    assertEquals(out, 0, code)
    // The plain and off steps profile nothing, so their roots have no child lines.
    assertEquals(Seq(), report(out, "plain"))
    assertEquals(Seq("@Svc.Service", "@Svc.work", "@Svc.helperSkip", "@Other.compute"), report(out, "on"))
    assertEquals(Seq(), report(out, "off"))
    // After the reload, only the reloaded file's METHODS entry applies.
    assertEquals(Seq("@Other.compute"), report(out, "reloaded"))
  }

  @Test def sampleRunAndConfigCheck(): Unit = {
    val (_, sample) = run(agent("crux.profile.agent.outer.file=" + conf("ENABLED:true")), "-cp", jar,
      "io.zennenex.crux.SampleRun")
    // SampleRun is expected to print two reports rooted at "Total".
    assertEquals(sample, 2, sample.split("\n").count(_.matches("\\d+\\.\\d\\d ms, Total")))
    assertTrue(sample, sample.contains("a55, exception: true"))
    // Running ConfigFileReader as a main class dumps how it parsed appConf.
    val (_, check) = run("-Dcrux.profile.agent.outer.file=" + conf(appConf: _*), "-cp", jar,
      "io.zennenex.crux.ConfigFileReader")
    assertTrue(check, check.contains("all public methods: demo.Service") &&
      check.contains("[demo.Other.compute->(NORMAL_PROFILE after finally )]") && check.contains("exclude keyword: Skip"))
  }
}
