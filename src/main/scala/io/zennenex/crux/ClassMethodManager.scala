/*
 * Keeps a per-class registry of which methods get which injected profiling handles, plus a set of
 * method-name keywords to exclude. Every method locks the object itself, so the nested mutable
 * maps and their ArrayLists are only touched under that lock. Callers register handles through
 * addMethod or its wrappers, and instrumentation later queries by class or by method. A
 * whole-class inspection is stored as an ordinary entry under the descriptor from
 * MethodDesc.getInspectClassMethodDesc, which the listing methods filter in or out.
 */
package io.zennenex.crux

import java.util
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate

import scala.collection.mutable

object InjectMethodType extends Enumeration {
  type InjectMethodType = Value
  /**
   * Declaration order sets each value's id, and getMethodDescs sorts handles by that id.
   */
  val PROFILE_ALL_PUBLIC_METHODS , NORMAL_PROFILE, PROFILE_START, PROFILE_END, PERF_START, PERF_END, PRINT_PERF = Value
}
import InjectMethodType.InjectMethodType

case class MethodHandleDesc(mType: InjectMethodType, isBefore: Boolean, isFinally: Boolean, customDesc: Option[String]) {
  /**
   * isBefore takes precedence over isFinally; the shared normal-profile instance prints as
   * "NORMAL_PROFILE after " with a trailing space.
   */
  override def toString: String = s"$mType ${if (isBefore) "before" else if (isFinally) "after finally" else "after"} ${customDesc.getOrElse("")}"
}

object MethodHandleDesc {
  /**
   * This one instance is added for every normal-profile registration, so removal matches by type
   * rather than by identity.
   */
  val DUMMY_DESC_FOR_NORMAL_PROFILE = new MethodHandleDesc(InjectMethodType.NORMAL_PROFILE, false, false, None)
}

object ClassMethodManager {

  private val classes = new ConcurrentHashMap[String, String]
  private val excludeMethodKeywords = new ConcurrentHashMap[String, String]
  /**
   * Removing handles only empties the lists; class and method keys stay, so anyMethodShouldProfile
   * and shouldProfileMethod still return true afterwards.
   */
  private val methods = new mutable.HashMap[String, mutable.HashMap[MethodDesc, ArrayList[MethodHandleDesc]]]

  def getAllClasses(): Array[String] = {
    synchronized {
      return methods.keys.toArray
    }
  }

  def addNormalProfileMethod(md: MethodDesc): Unit = {
    synchronized {
      addMethod(md, MethodHandleDesc.DUMMY_DESC_FOR_NORMAL_PROFILE)
    }
  }

  def removeNormalProfileMethod(md: MethodDesc) = {
    synchronized {
      removeMethod(md, InjectMethodType.NORMAL_PROFILE)
    }
  }

  def addMethod(md: MethodDesc, smhd: MethodHandleDesc): Boolean = {
    synchronized {
      // Duplicates are not checked: adding the same handle twice stores it twice, and the result
      // is true in every case.
      methods.getOrElseUpdate(md.clsName, new mutable.HashMap[MethodDesc, ArrayList[MethodHandleDesc]]()).
              getOrElseUpdate(md, new util.ArrayList[MethodHandleDesc]()).add(smhd)
      return true
    }
  }

  def removeMethod(md: MethodDesc, mType: InjectMethodType) = {
    synchronized {
      // Drops every handle of the given type on that method at once; an unknown class or method
      // changes nothing.
      methods.get(md.clsName).foreach(_.get(md).foreach(_.removeIf(new Predicate[MethodHandleDesc] {
        override def test(x: MethodHandleDesc): Boolean = x.mType == mType
      })))
    }
  }

  def addInspectClass(cls: String, desc: String): Boolean = {
    synchronized {
      return addMethod(MethodDesc.getInspectClassMethodDesc(cls),
        new MethodHandleDesc(InjectMethodType.PROFILE_ALL_PUBLIC_METHODS, false, false, Some(desc)))
    }
  }

  def removeInspectClass(cls: String) = {
    synchronized {
      methods.get(cls).foreach(_.get(MethodDesc.getInspectClassMethodDesc(cls)).
              foreach(_.removeIf(new Predicate[MethodHandleDesc] {
                override def test(x: MethodHandleDesc): Boolean = x.mType == InjectMethodType.PROFILE_ALL_PUBLIC_METHODS
              })))
    }
  }

  def shouldProfileAllPublicMethods(clsName: String): Option[MethodHandleDesc] = {
    synchronized {
      import scala.collection.JavaConverters._
      methods.get(clsName).flatMap(_.get(MethodDesc.getInspectClassMethodDesc(clsName))).
              flatMap(_.asScala.find(_.mType == InjectMethodType.PROFILE_ALL_PUBLIC_METHODS))
    }
  }

  def anyMethodShouldProfile(clsName: String): Boolean = {
    synchronized {
      return methods.contains(clsName)
    }
  }

  // true if the method has any registered handle, whatever its type
  def shouldProfileMethod(md: MethodDesc): Boolean = {
    synchronized {
      methods.get(md.clsName).exists(_.contains(md))
    }
  }

  def getMethodDescs(md: MethodDesc): Array[MethodHandleDesc] = {
    synchronized {
      import scala.collection.JavaConverters._
      val data = methods.get(md.clsName).map(_.get(md).map(_.asScala.toArray).getOrElse(Array())).getOrElse(Array())
      // The sort uses enumeration ids and is stable, so a PROFILE_START handle comes before a
      // PERF_END one, and handles of equal type keep their insertion order.
      return data.sortBy(_.mType)
    }
  }

  def getAllMethods(includeInspectClass: Boolean = false): Array[(MethodDesc, Array[MethodHandleDesc])] = {
    synchronized {
      import scala.collection.JavaConverters._
      methods.flatMap(x => {
        val clsName = x._1
        x._2.flatMap(x => {
          // the inspect-class entry is skipped unless explicitly requested
          if (!includeInspectClass && x._1 == MethodDesc.getInspectClassMethodDesc(clsName))
            Iterator()
          else Iterator(x._1 -> x._2.asScala.toArray)
        })
      }).toArray
    }
  }

  def getAllInspectingClasses(): Array[String] = {
    synchronized {
      // A class still counts here after removeInspectClass, because that call empties the inspect
      // entry's list but leaves the entry in place.
      return methods.filter(x => x._2.contains(MethodDesc.getInspectClassMethodDesc(x._1))).map(_._1).toArray
    }
  }

  def addExcludeMethodKeyword(kw: String): Unit = {
    synchronized {
      // putIfAbsent keeps the first entry, so a repeated keyword is stored only once.
      excludeMethodKeywords.putIfAbsent(kw, kw)
    }
  }

  def checkMethodKeywords(methodName: String): Boolean = {
    synchronized {
      import scala.collection.JavaConverters._
      // Returns true when no keyword is a substring of the name, including when no keywords are
      // set; with the keyword "get", "getName" gives false.
      excludeMethodKeywords.asScala.forall(x => !methodName.contains(x._1))
    }
  }

  def getExcludeKeywords(): Array[String] = {
    synchronized {
      import scala.collection.JavaConverters._
      return excludeMethodKeywords.asScala.keys.toArray
    }
  }
}
