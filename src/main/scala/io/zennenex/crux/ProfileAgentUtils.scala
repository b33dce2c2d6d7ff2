/*
 * Reloads through ProfileAgent the classes named by ClassMethodManager that can be loaded, so they
 * are processed again after the agent is loaded dynamically.
 */
package io.zennenex.crux

import io.zennenex.crux.ProfileLogUtils.logInfo

object ProfileAgentUtils {

  def processAfterAgentDynamicLoad(): Unit = {
    logInfo("Do processAfterAgentDynamicLoad...")
    // 在agent载入后主动调用该方法后，会重新加载指定的类方法，做增强后的处理
    // reload方式
    val distinctClasses = ClassMethodManager.getAllClasses().distinct
    val clsArray = distinctClasses
      .toIterator
      .flatMap(s => {
        try {
          val cls = Class.forName(s)
          Iterator[Class[_]](cls)
        }
        catch {
          // Names that fail to load, for any Throwable, are dropped silently.
          case e: Throwable => Iterator[Class[_]]()
        }
      })
      .toArray
    logInfo(s"Try reload classes: ${clsArray.mkString(",")}")
    if (clsArray.size != 0) {
      ProfileAgent.reloadClass(clsArray: _*)
    }
  }
}
