/*
 * Reads a line-based profiling configuration from a stream and turns it into three results:
 * method-to-handler pairs, keywords for excluding methods, and optional global settings. Section
 * header lines ending in a colon choose how the lines that follow are read. Setting lines are
 * recognised wherever they appear. loadIntoProfileAgent calls load and then registers the results
 * with ClassMethodManager, HierachicalPerf and CruxClassFileTransformer.
 */
package io.zennenex.crux

import scala.tools.nsc.interpreter.InputStream

import scala.util.Try
import scala.util.control.NonFatal

/**
 * Each field stays None unless load finds a matching setting line, so callers can tell an unset
 * option from one that was set to false.
 */
case class GlobalSettings (var enabled: Option[Boolean] = None,
                           var callsite: Option[Boolean] = None,
                           var printWhenFinish: Option[Boolean] = None,
                           var maxNodeNum: Option[Int] = None,
                           var debugClassFilePath: Option[String] = None)

object ConfigFileReader {
  /**
   * Scala regex extractors in a match must cover the whole trimmed line, so "ENABLED:yes" does not
   * match here and is read as a section entry instead.
   */
  val Enabled = s"""ENABLED:(true|false)""".r
  val Callsite = s"""CALLSITE:(true|false)""".r
  val PrintWhenFinish = s"""PRINT_WHEN_FINISH:(true|false)""".r
  val MaxNodeNum = s"""MAX_NODE_NUM:([0-9]+)""".r
  val DebugPath = s"""DEBUG_PATH:(.*)""".r

  /**
   * A setting is pushed to its target only when it is Some, so options missing from the file keep
   * their current values.
   */
  def loadIntoProfileAgent(is: InputStream): Unit = {
    val (commonMethods, commonKeywords, globalSettings) = load(is)
    commonMethods.foreach { case (md, mhd) =>
      ClassMethodManager.addMethod(md, mhd) }
    commonKeywords.foreach(ClassMethodManager.addExcludeMethodKeyword)
    ProfileLogUtils.logInfo(s"Update global settings: $globalSettings")
    globalSettings.enabled.foreach(HierachicalPerf.enabled.set)
    globalSettings.callsite.foreach(HierachicalPerf.callSiteEnabled.set)
    globalSettings.printWhenFinish.foreach(HierachicalPerf.printStdoutWhenEndPerf.set)
    globalSettings.maxNodeNum.foreach(HierachicalPerf.maxLevelNum.set)
    globalSettings.debugClassFilePath.foreach(v => CruxClassFileTransformer.debugPath.set(v))
  }

  /**
   * Lines that come before any recognised section header hit the null branch and are skipped.
   */
  def load(is: InputStream): (Array[(MethodDesc, MethodHandleDesc)], Array[String], GlobalSettings) = {
    val lines = scala.io.Source.fromInputStream(is).getLines()
    val ret: collection.mutable.ArrayBuffer[(MethodDesc, MethodHandleDesc)] = collection.mutable.ArrayBuffer.empty
    val retKeywords: collection.mutable.ArrayBuffer[String] = collection.mutable.ArrayBuffer.empty
    val retSettings: GlobalSettings = GlobalSettings()

    // Left marks the exclude-keyword section, Right the inject type of the current section
    var curType: Either[_, InjectMethodType.Value] = null
    lines.foreach { _line =>
      val line = _line.trim
      line match {
        case _ if line.startsWith("#") =>
        // The header check runs before the setting patterns, so a bare "DEBUG_PATH:" becomes a
        // section name, not an empty path. An unknown name leaves the current section unchanged.
        case _ if line.endsWith(":") => line.trim.dropRight(1) match {
          case "METHODS" => curType = Right(InjectMethodType.NORMAL_PROFILE)
          case "CLASSES" => curType = Right(InjectMethodType.PROFILE_ALL_PUBLIC_METHODS)
          case "EXCLUDE_METHOD_KEYWORDS" => curType = Left(Unit)
          case normName =>
            InjectMethodType.values.find(_.toString == normName).foreach { mType => curType = Right(mType) }
        }
        case ConfigFileReader.Enabled(v) => retSettings.enabled = Try(v.toBoolean).toOption
        case ConfigFileReader.Callsite(v) => retSettings.callsite = Try(v.toBoolean).toOption
        case ConfigFileReader.PrintWhenFinish(v) => retSettings.printWhenFinish = Try(v.toBoolean).toOption
        case ConfigFileReader.MaxNodeNum(num) => retSettings.maxNodeNum = Try(num.toInt).toOption
        case ConfigFileReader.DebugPath(path) => retSettings.debugClassFilePath = Some(path)
        case _ =>
          curType match {
            case null =>
            case Left(_) =>
              // A blank line adds no keyword: every method name contains the empty string.
              if (line.nonEmpty) retKeywords += line.trim
            case Right(mType) =>
              // For example, "a.B run false" gives class a.B, method run and insertAfterAsFinally
              // false. A third token that is not a boolean falls back to true.
              val tokens = line.split("\\s+").map(_.trim).filter(_ != "")
              try {
                if (mType == InjectMethodType.PROFILE_ALL_PUBLIC_METHODS || mType == InjectMethodType.NORMAL_PROFILE) {
                  if (tokens.size < 2 || curType == null) {
                    ProfileLogUtils.logInfo(s"Unrecognized line: '$line'")
                  } else {
                    val clsName = tokens(0)
                    val methodNameOrDesc = tokens(1)
                    val insertAfterAsFinally = if (tokens.size >= 3)
                      Try(tokens(2).toBoolean).getOrElse(true) else true
                    // In the CLASSES section the descriptor is built from the class name alone,
                    // and the second token is kept as customDesc.
                    val (methodDesc, mhd) = if (mType == InjectMethodType.PROFILE_ALL_PUBLIC_METHODS)
                      (MethodDesc.getInspectClassMethodDesc(clsName),
                        MethodHandleDesc(mType, false, insertAfterAsFinally, customDesc = Some(methodNameOrDesc)))
                    else
                      (MethodDesc(clsName, methodNameOrDesc),
                        MethodHandleDesc(mType, false, insertAfterAsFinally, customDesc = None))
                    ret += Tuple2(methodDesc, mhd)
                  }
                } else {
                  if (tokens.size >= 2 && curType != null) {
                    val clsName = tokens(0)
                    val methodName = tokens(1)
                    // With four or more tokens, the flags come from tokens 2 and 3. With fewer,
                    // they default by type. A type not listed here raises a MatchError, which the
                    // NonFatal handler catches.
                    val (isBefore, isFinally) = if (tokens.size >= 4) {
                      (tokens(2).toBoolean, tokens(3).toBoolean)
                    } else {
                      mType match {
                        case InjectMethodType.PROFILE_START => (true, false)
                        case InjectMethodType.PROFILE_END => (false, true)
                        case InjectMethodType.PERF_START => (true, false)
                        case InjectMethodType.PERF_END | InjectMethodType.PRINT_PERF => (false, true)
                      }
                    }
                    // An optional fifth token is passed on as a custom descriptor.
                    val customDesc = if (tokens.size >= 5) Some(tokens(4)) else None
                    val smhd = MethodHandleDesc(mType, isBefore, isFinally, customDesc = customDesc)
                    ret += Tuple2(MethodDesc(clsName, methodName), smhd)
                  } else {
                    ProfileLogUtils.logInfo(s"Unrecognized line: '$line'")
                  }
                }
              } catch {
                // Bad input, such as a non-boolean flag, is logged and dropped, and parsing goes
                // on with the next line.
                case NonFatal(e) =>
                  ProfileLogUtils.logInfo(s"Unrecognized line: '$line'")
              }
          }
      }
    }
    (ret.toArray, retKeywords.toArray, retSettings)
  }

  /**
   * Only constructs a CruxClassFileTransformer and discards it; args is not read.
   */
  def main(args: Array[String]): Unit = {
    new CruxClassFileTransformer()
  }
}
