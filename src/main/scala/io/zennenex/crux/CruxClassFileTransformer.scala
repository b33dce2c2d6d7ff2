/*
 * Rewrites class bytes at load time with Javassist so that chosen methods call
 * io.zennenex.crux.HierachicalPerf on entry and exit. The transformer reads its flags from the
 * conf map or from system properties, then loads profiling rules from two classpath resources and
 * an optional outer file through ConfigFileReader. For each class, transform asks
 * ClassMethodManager whether to profile all public methods or only listed ones. CruxByteCodeUtils
 * builds the Java source inserted for each MethodHandleDesc kind, MethodDesc keys the per-method
 * lookups, and the shared debugPath, when set, dumps every rewritten class.
 */
package io.zennenex.crux

import java.io.{ByteArrayInputStream, File, FileInputStream}
import java.lang.instrument.ClassFileTransformer
import java.security.ProtectionDomain
import java.util.concurrent.atomic.AtomicReference
import java.util.{HashMap => JMap}

import javassist.{CannotCompileException, ClassPool, CtBehavior, LoaderClassPath, Modifier}

import scala.util.control.NonFatal
import scala.util.matching.Regex

/**
 * The method description.
 *
 */
case class MethodDesc(clsName: String, methodName: String) {
  /**
   * Renders as "cls.method", the same dotted form that is logged for profiled methods.
   */
  override def toString = s"$clsName.$methodName"
}

object MethodDesc {
  /**
   * Pairs the class name with a fixed method-name string rather than a real method name.
   */
  def getInspectClassMethodDesc(clsName: String): MethodDesc = {
    new MethodDesc(clsName, "!@#$%^&*()_!@#$%^&*(@#$%^&*")
  }
}

/**
 * The byte code utils for inserting special profile code.
 *
 */
object CruxByteCodeUtils {
  /**
   * Pattern matching with a Regex is anchored, so only a whole description such as "$1" matches;
   * Javassist then reads it as the method's first argument at run time.
   */
  private val JavassistArg: Regex = "\\$([0-9]+)".r

  /**
   * The label is "@" plus the given name plus the method name. With asFinally true, Javassist also
   * runs the end call when the method throws, so start and end calls stay paired.
   */
  def insertProfileCode(origClsName: String, clsAbbrName: String, ctMethod: CtBehavior, insertAfterAsFinally: Boolean): Unit = {
    ctMethod.insertBefore("io.zennenex.crux.HierachicalPerf.profileStart(\"@" + clsAbbrName + "." + ctMethod.getName + "\");")
    ctMethod.insertAfter("io.zennenex.crux.HierachicalPerf.profileEnd();", insertAfterAsFinally)
  }

  /**
   * The code is by-name, so the source string is only built once the placement is known; the end
   * placement passes isFinally so the snippet also runs on exceptions.
   */
  private def insertCode(ctMethod: CtBehavior, smhd: MethodHandleDesc)(code: => String): Unit = {
    if (smhd.isBefore) {
      ctMethod.insertBefore(code)
    } else {
      ctMethod.insertAfter(code, smhd.isFinally)
    }
  }

  def insertStartPerfCode(desc: String, ctMethod: CtBehavior, smhd: MethodHandleDesc): Unit = {
    // customDesc overrides the simple class name the caller passes in.
    val realDesc = smhd.customDesc.getOrElse(desc)
    try {
      insertCode(ctMethod, smhd) {
        realDesc match {
          // When the description is "$1", it emits startPerf("@" + $1), so the label is built from
          // the argument at run time. Otherwise the description goes into a string literal, for
          // example "@Foo".
          case JavassistArg(_) =>
            "io.zennenex.crux.HierachicalPerf.startPerf(\"@\" + " + realDesc + ");"
          case _ => "io.zennenex.crux.HierachicalPerf.startPerf(\"@" + realDesc + "\");"
        }
      }
    } catch {
      // A description Javassist cannot compile, such as one holding a quote, is only logged, and
      // the method is left unchanged.
      case ce: CannotCompileException =>
        ProfileLogUtils.logWarn("Cannot compile start perf code for desc: " + realDesc)
    }
  }

  def insertEndPerfCode(ctMethod: CtBehavior, smhd: MethodHandleDesc): Unit = {
    // Any compile error here is not caught locally and reaches the NonFatal handler in transform,
    // which drops the whole class rewrite.
    insertCode(ctMethod, smhd) {
      """
        | io.zennenex.crux.HierachicalPerf hp = io.zennenex.crux.HierachicalPerf.endPerf();
      """.stripMargin
    }
  }

  def insertPrintPerfCode(ctMethod: CtBehavior, smhd: MethodHandleDesc): Unit = {
    // The braces give hp its own block scope inside the inserted code. The report is printed only
    // when getLastExtended returns non-null.
    insertCode(ctMethod, smhd) {
      """
        | {
        | io.zennenex.crux.HierachicalPerf hp = io.zennenex.crux.HierachicalPerf.getLastExtended();
        | if (hp != null) {
        |   System.out.println(hp.report());
        | }
        | }
      """.stripMargin
    }
  }

  def insertProfileStartCode(origClsName: String, clsAbbrName: String, ctMethod: CtBehavior, smhd: MethodHandleDesc): Unit = {
    // Defaults to "SimpleName.method" when customDesc is absent, and follows the same "$n"
    // argument rule as insertStartPerfCode.
    val desc = smhd.customDesc.getOrElse(clsAbbrName + "." + ctMethod.getName)
    try {
      insertCode(ctMethod, smhd)(desc match {
        case JavassistArg(_) => "io.zennenex.crux.HierachicalPerf.profileStart(\"@\" + " + desc + ");"
        case _ => "io.zennenex.crux.HierachicalPerf.profileStart(\"@" + desc + "\");"
      })
    } catch {
      case ce: CannotCompileException =>
        ProfileLogUtils.logWarn("Cannot compile start perf code for desc: " + desc)
    }
  }

  def insertProfileEndCode(origClsName: String, clsAbbrName: String, ctMethod: CtBehavior, smhd: MethodHandleDesc): Unit = {
    insertCode(ctMethod, smhd) {
      "io.zennenex.crux.HierachicalPerf.profileEnd();"
    }
  }
}

object CruxClassFileTransformer {
  val SKIP_SPECIAL_METHODS_WHEN = "crux.profile.agent.skip.special.methods.when"
  val PROFILE_AGENT_LOCAL_SUPPORT = "crux.profile.agent.local.support"
  val OUTER_PROFILE_PATH = "crux.profile.agent.outer.file"

  val LOCAL_SUPPORT_TARGET_CLASS = "io.zennenex.crux.config.ConfigProfile"
  val EMPTY_CONF = new JMap[String, String]()

  /**
   * Parses "k1=v1, k2=v2" into a map, trimming spaces and skipping blank entries. An entry without
   * "=" throws at items(1). The catch then ends parsing, keeping only the entries already put, so
   * "a=1,b,c=3" yields just a=1.
   */
  def extractConfs(combinedConfs: String): JMap[String, String] = {
    val map = new JMap[String, String]()
    try {
      if (combinedConfs != null) {
        combinedConfs.split(",").map(_.trim()).filter(_ != "").foreach { entry =>
          val items = entry.split("=").map(_.trim())
          val key = items(0)
          val value = items(1)
          map.put(key, value)
        }
      } // or else the map will be empty.
    } catch {
      case t: Throwable =>
        ProfileLogUtils.logWarn("Error when parsing conf.")
    }
    map
  }

  /**
   * Shared across threads and null by default. Setting it to a directory makes transform write
   * each rewritten class file there.
   */
  val debugPath = new AtomicReference[String](null)
}

/**
 * The class file transformer for profiling. It will interpret profiling class using java.lang.instrument.
 *
 */
class CruxClassFileTransformer(conf: JMap[String, String]) extends ClassFileTransformer {

  import InjectMethodType._

  import CruxClassFileTransformer._

  import scala.collection.JavaConversions._

  ProfileLogUtils.logInfo(s"From user specified conf: ${conf.mkString(",")}")

  def this() {
    this(CruxClassFileTransformer.EMPTY_CONF)
  }

  val skipSpecialMethodWhenSupportProfileAgentAlready: Boolean =
    // A conf entry wins over the system property, which defaults to "true". A value other than
    // true or false (in any case) makes construction throw.
    conf.getOrDefault(SKIP_SPECIAL_METHODS_WHEN, System.getProperty(SKIP_SPECIAL_METHODS_WHEN, "true")).toBoolean

  val isCurrentJVMSupportProfileAgentAlready: Boolean =
    // True if the flag is set or ConfigProfile can be loaded. Because of short-circuiting, the
    // class lookup only runs when the flag is false, and any failure to load it counts as false.
    conf.getOrDefault(PROFILE_AGENT_LOCAL_SUPPORT, System.getProperty(PROFILE_AGENT_LOCAL_SUPPORT, "false")).toBoolean || (
    try {
      Class.forName(LOCAL_SUPPORT_TARGET_CLASS) != null
    } catch {
      case t: Throwable => false
    })
  val outerFilePath = Option(conf.getOrDefault(OUTER_PROFILE_PATH, System.getProperty(OUTER_PROFILE_PATH)))

  ProfileLogUtils.logInfo(s"Current crux profile agent file transformer skipSpecialMethodsWhen:" +
    s" ${skipSpecialMethodWhenSupportProfileAgentAlready}," +
    s" isCurrentJVMSupportProfileAgentAlready: ${isCurrentJVMSupportProfileAgentAlready}")

  // Rules load in order: the crux.profile resource, then crux.special, then the outer file, all
  // before the summary logging below.
  ConfigFileReader.loadIntoProfileAgent(getClass.getClassLoader.getResourceAsStream("crux.profile"))
  ConfigFileReader.loadIntoProfileAgent(getClass.getClassLoader.getResourceAsStream("crux.special"))

  outerFilePath.foreach(loadOuterConfFile)

  {
    // Runs once at construction, after all rule sources are loaded, so the logged summary shows
    // the rules in effect at start.
    val allInternalMethods = ClassMethodManager.getAllMethods(includeInspectClass = true)
    val allInspectClasses = ClassMethodManager.getAllInspectingClasses()
    ProfileLogUtils.logInfo(s"Crux profile following class all public methods: ${allInspectClasses.mkString(", ")}")
    ProfileLogUtils.logInfo(s"Crux profile methods: ${
      allInternalMethods.map {
        case (methodDesc, methodList) =>
          s"[$methodDesc->${methodList.mkString("(", ",", ")")}]"
      }.mkString(", ")
    }")

    ProfileLogUtils.logInfo(s"Crux profile method exclude keyword: ${ClassMethodManager.getExcludeKeywords().mkString(", ")}")
  }

  /**
   * Only re-reads the outer file; the classpath resources are not loaded again. If neither the
   * conf nor the system property names a path, it does nothing.
   */
  def reload(conf: JMap[String, String]): Unit = {
    Option(conf.getOrDefault(OUTER_PROFILE_PATH, System.getProperty(OUTER_PROFILE_PATH))).foreach(loadOuterConfFile)
  }

  /**
   * A missing file is skipped silently. The stream is closed even if loading throws, and non-fatal
   * errors are logged at info level.
   */
  def loadOuterConfFile(path: String): Unit = {
    ProfileLogUtils.logInfo(s"load crux profile outer config from $path")
    try {
      val f = new File(path)
      if (f.exists()) {
        val fis = new FileInputStream(f)
        try ConfigFileReader.loadIntoProfileAgent(fis) finally fis.close()
      }
    } catch {
      case NonFatal(e) =>
        ProfileLogUtils.logInfo("Found error during crux profile outer config file loading...")
    }
  }

  /**
   * For example, "a.b.Foo" gives "Foo", and "Outer$Inner" in package "a" keeps the "$", giving
   * "Outer$Inner"; a name without a dot is returned whole.
   */
  private def getClassSimpleName(clsName: String): String = {
    val lastDotIndex = clsName.lastIndexOf('.')
    if (lastDotIndex != -1) {
      clsName.substring(lastDotIndex + 1)
    } else {
      clsName
    }
  }

  /**
   * Returning null tells the JVM to keep the class bytes unchanged. That happens for classes with
   * no matching rules and whenever rewriting fails.
   */
  override def transform(loader: ClassLoader, className: String, classBeingRedefined: Class[_],
                         protectionDomain: ProtectionDomain, classfileBuffer: Array[Byte]): Array[Byte] = {
    // The JVM passes internal names such as "com/x/Foo", while the rules use dotted names such as
    // "com.x.Foo".
    val normClsName = className.replace("/", ".")
    val methodHandleDescOpt = ClassMethodManager.shouldProfileAllPublicMethods(normClsName)
    if (methodHandleDescOpt.isDefined) {
      try {
        val classPool = new ClassPool()
        // A fresh pool per class resolves referenced types through the class's own loader instead
        // of the system classpath.
        classPool.insertClassPath(new LoaderClassPath(loader))
        val ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer))
        val methods = ctClass.getDeclaredMethods ++ ctClass.getConstructors
        var count = 0
        val methodHandleDesc = methodHandleDescOpt.get
        // Whole-class profiling labels with the full dotted name unless customDesc is given,
        // unlike the per-method path, which uses the simple name.
        val abbrevName = methodHandleDesc.customDesc.getOrElse(normClsName)
        methods.foreach { ctMethod =>
          // Constructors are included too, but only public members that pass the exclude-keyword
          // check are instrumented.
          if (Modifier.isPublic(ctMethod.getModifiers) && ClassMethodManager.checkMethodKeywords(ctMethod.getName)) {
            count += 1
            CruxByteCodeUtils.insertProfileCode(className, abbrevName, ctMethod, methodHandleDesc.isFinally)
          }
        }
        ProfileLogUtils.logInfo(s"Inspect class: $normClsName, injected $count profiling methods.")
        debugPath.get() match {
          // A type pattern never matches null, so nothing is written while debugPath is unset.
          case path: String => ctClass.writeFile(path)
          case _ => // do nothing
        }
        ctClass.toBytecode()
      } catch {
        case NonFatal(e) =>
          ProfileLogUtils.logWarn("Found exception during replace:", e)
          null
      }
    } else {
      if (ClassMethodManager.anyMethodShouldProfile(normClsName)) {
        try {
          val classPool = new ClassPool()
          classPool.insertClassPath(new LoaderClassPath(loader))
          val ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer))
          val methods = ctClass.getDeclaredMethods ++ ctClass.getConstructors
          var profileMethodCount = 0
          var specialMethodCount = 0
          methods.foreach { ctMethod =>
            val md = MethodDesc(normClsName, ctMethod.getName)
            // Handles from the rules are applied in order; special kinds can stack on one method,
            // while the first NORMAL_PROFILE ends the loop.
            if (ClassMethodManager.shouldProfileMethod(md)) {
              val mdArr = ClassMethodManager.getMethodDescs(md)
              var stop: Boolean = false
              var index: Int = 0
              while (index < mdArr.length && (!stop)) {
                val methodHandleDesc = mdArr(index)
                methodHandleDesc.mType match {
                  case NORMAL_PROFILE =>
                    CruxByteCodeUtils.insertProfileCode(className,
                      getClassSimpleName(normClsName), ctMethod, methodHandleDesc.isFinally)
                    profileMethodCount += 1
                    stop = true
                  case _ =>
                    // When both flags are true, the first special handle ends the loop, so any
                    // later handle for this method, including NORMAL_PROFILE, is skipped.
                    if (skipSpecialMethodWhenSupportProfileAgentAlready && isCurrentJVMSupportProfileAgentAlready) {
                      // Do nothing.
                      stop = true
                    } else {
                      methodHandleDesc.mType match {
                        case PROFILE_START =>
                          CruxByteCodeUtils.insertProfileStartCode(normClsName,
                            getClassSimpleName(normClsName), ctMethod, methodHandleDesc)
                          specialMethodCount += 1
                        case PROFILE_END =>
                          CruxByteCodeUtils.insertProfileEndCode(normClsName,
                            getClassSimpleName(normClsName), ctMethod, methodHandleDesc)
                          specialMethodCount += 1
                        case PERF_START =>
                          CruxByteCodeUtils.insertStartPerfCode(getClassSimpleName(normClsName), ctMethod, methodHandleDesc)
                          specialMethodCount += 1
                        case PERF_END =>
                          CruxByteCodeUtils.insertEndPerfCode(ctMethod, methodHandleDesc)
                          specialMethodCount += 1
                        case PRINT_PERF =>
                          CruxByteCodeUtils.insertPrintPerfCode(ctMethod, methodHandleDesc)
                          specialMethodCount += 1
                        // Unknown kinds are ignored and do not count.
                        case _ =>
                      }
                    }
                }
                index += 1
              }
            }
          }
          ProfileLogUtils.logInfo(s"Class: $normClsName," +
            s" inject $profileMethodCount normal profiling methods, $specialMethodCount special methods.")
          debugPath.get() match {
            case path: String => ctClass.writeFile(path)
            case _ => // do nothing
          }
          // Every method is edited in one pass before serializing, because Javassist freezes the
          // class after toBytecode.
          ctClass.toBytecode()
        } catch {
          case NonFatal(e) =>
            ProfileLogUtils.logWarn("Found exception during replace:", e)
            null
        }
      } else {
        null
      }
    }
  }
}
