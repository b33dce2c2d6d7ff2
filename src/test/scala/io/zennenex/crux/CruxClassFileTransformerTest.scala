/*
 * Checks the bytecode rewrite end to end. A config is loaded into the agent, demo.Target is
 * transformed and defined in a child loader, and its methods are called inside a HierachicalPerf
 * root. The shape of the resulting report is then asserted.
 */
package io.zennenex.crux

import java.io.ByteArrayInputStream
import java.lang.reflect.InvocationTargetException

import org.junit.Assert._
import org.junit.Test

class CruxClassFileTransformerTest {

  /** Rewrites demo.Target as the agent does and defines the result in a fresh class loader. */
  private def rewrittenTarget(): Class[_] = {
    val in = getClass.getResourceAsStream("/demo/Target.class")
    // Reads the class file byte by byte until read returns -1.
    val original = Stream.continually(in.read()).takeWhile(_ != -1).map(_.toByte).toArray
    val rewritten = new CruxClassFileTransformer().transform(getClass.getClassLoader, "demo/Target", null, null, original)
    assertNotNull(rewritten)
    // Only demo.Target comes from the rewritten bytes. Everything else is delegated, so the
    // injected calls reach the same HierachicalPerf the test reads. The lazy val defines the class
    // once.
    new ClassLoader(getClass.getClassLoader) {
      private lazy val target = defineClass("demo.Target", rewritten, 0, rewritten.length)
      override def loadClass(name: String, resolve: Boolean): Class[_] =
        if (name == "demo.Target") target else super.loadClass(name, resolve)
    }.loadClass("demo.Target")
  }

  @Test def profileStartEndAndAfterAsFinally(): Unit = {
    ConfigFileReader.loadIntoProfileAgent(new ByteArrayInputStream(
      """ENABLED:true
        |METHODS:
        |demo.Target fail false
        |demo.Target failFinally true
        |PROFILE_START:
        |demo.Target open true false $1
        |PROFILE_END:
        |demo.Target close
        |""".stripMargin.getBytes("UTF-8")))
    val cls = rewrittenTarget()
    val target = cls.getConstructor().newInstance().asInstanceOf[AnyRef]
    // Exceptions thrown by the invoked methods arrive wrapped and are swallowed, so the throwing
    // methods still let the sequence continue.
    def call(name: String, args: AnyRef*): Unit =
      try cls.getMethods.find(_.getName == name).get.invoke(target, args: _*)
      catch { case _: InvocationTargetException => }

    HierachicalPerf.startPerf("root")
    call("open", "step")
    call("failFinally")
    call("close")
    call("fail")
    val report = HierachicalPerf.endPerf().get.report().split("\r?\n").toSeq
    val ms = "\\d+\\.\\d\\d ms, "
    // Expected lines: the root; "@step", named from open's first argument; failFinally nested
    // inside it with a time because it is marked true; and fail back at depth one after close,
    // marked as missing its end.
    assertEquals(report.mkString("\n"), 4, report.size)
    assertTrue(report.mkString("\n"), report(1).matches("  " + ms + "@step") &&
      report(2).matches("    " + ms + "@Target.failFinally") && report(3) == "  miss end info, @Target.fail")
  }
}
