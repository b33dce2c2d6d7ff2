/*
 * Feeds one config text through ConfigFileReader.load. It checks the parsed method entries in
 * order, the exclude keywords and the global settings, and it includes malformed lines that must
 * be dropped.
 */
package io.zennenex.crux

import java.io.ByteArrayInputStream

import io.zennenex.crux.InjectMethodType._
import org.junit.Assert._
import org.junit.Test

class ConfigFileReaderTest {

  @Test def loadsEverySectionAndSkipsBadLines(): Unit = {
    val text =
      """# a comment
        |orphan.Cls dropped
        |METHODS:
        |a.B foo
        |a.B bar false
        |MAX_NODE_NUM:50
        |CLASSES:
        |a.C Cabbr
        |lonely
        |EXCLUDE_METHOD_KEYWORDS:
        |toString
        |
        |PERF_START:
        |a.D run true false $1
        |a.D run yes no
        |PRINT_PERF:
        |a.D run
        |ENABLED:true
        |""".stripMargin
    // Dropped lines: the entry before any section header, "lonely" because it has no abbreviation,
    // "a.D run yes no", the blank line and the comment. A trailing false on a METHODS entry clears
    // the third MethodHandleDesc field, which otherwise defaults to true.
    val (methods, keywords, settings) = ConfigFileReader.load(new ByteArrayInputStream(text.getBytes("UTF-8")))
    assertEquals(Seq(
      MethodDesc("a.B", "foo") -> MethodHandleDesc(NORMAL_PROFILE, false, true, None),
      MethodDesc("a.B", "bar") -> MethodHandleDesc(NORMAL_PROFILE, false, false, None),
      MethodDesc.getInspectClassMethodDesc("a.C") -> MethodHandleDesc(PROFILE_ALL_PUBLIC_METHODS, false, true, Some("Cabbr")),
      MethodDesc("a.D", "run") -> MethodHandleDesc(PERF_START, true, false, Some("$1")),
      MethodDesc("a.D", "run") -> MethodHandleDesc(PRINT_PERF, false, true, None)
    ), methods.toSeq)
    assertEquals(Seq("toString"), keywords.toSeq)
    assertEquals(GlobalSettings(enabled = Some(true), maxNodeNum = Some(50)), settings)
  }
}
