/*
 * Builds a tree of timed nodes: each node notes its start time when created, joins its parent's
 * children unless detached, and gets its end time and exception flag from finishLevel. The combine
 * methods later fold same-named siblings into one node, pooling their info and children.
 */
package io.zennenex.crux

import scala.collection.mutable.ArrayBuffer

class PerfNode(val name: String,
               parent: Option[PerfNode],
               detachFromParent: Boolean = false) {

  /**
   * Timing starts at construction; endNano stays -1 until finishLevel runs.
   */
  var info = new LevelInfo(System.nanoTime(), -1, 1, false)

  // A detached node keeps its parent for parentLevel but is not listed among the parent's
  // children.
  if (!detachFromParent) {
    parent.foreach(_.addChild(this))
  }

  def this(name: String) = this(name, None)

  /**
   * Used when merging: the node joins the parent's children, then takes over the given info
   * instead of a fresh one.
   */
  private def this(name: String, parent: PerfNode, levelInfo: LevelInfo) = {
    this(name, Some(parent))
    info = levelInfo
  }

  def this(name: String, parent: PerfNode) = this(name, Some(parent))

  private var _children = new ArrayBuffer[PerfNode]()

  def addChild(child: PerfNode) {
    _children += child
  }

  def parentLevel() = parent.get

  def finishLevel(_hasException: Boolean) {
    info.endNano = System.nanoTime()
    info.hasException = _hasException
  }

  def toReadableInfo(): String = {
    info.toReadableString(name)
  }

  def toQtraceLog(): String = {
    info.toQtraceLog(name)
  }

  def children() = _children.toArray

  // Merges direct children sharing a name, only once there are more than 6 of them
  def combineSameNameChildren(): Unit = {
    if (this._children.size > 6) {
      val newChildren = new ArrayBuffer[PerfNode]()
      // Each name group becomes one node whose info is folded with combine and whose children are
      // all members' children.
      _children.groupBy(_.name).map { case (name, buffer) => {
        var perfNode: PerfNode = null
        for (node <- buffer) {
          if (perfNode == null) {
            perfNode = new PerfNode(name, node.parentLevel(), node.info)
          } else {
            perfNode.info = perfNode.info.combine(node.info)
          }
          for (child <- node._children) {
            perfNode.addChild(child)
          }
        }
        newChildren += perfNode
      }
      }
      _children.clear()
      _children ++= newChildren
    }
  }

  // 合并同名子节点
  def combineSameNameChildrenFromRoot(): Unit = {
    if (_children.size > 0) {
      // Fewer name groups than children means duplicates: A, B, A gives two groups for three
      // children, and one pass leaves A and B.
      while (_children.groupBy(_.name).size != _children.size) {
        val newChildren = new ArrayBuffer[PerfNode]()
        _children.groupBy(_.name).foreach { case (name, thisChildren) => {
          var perfNode: PerfNode = null
          for (thisChild <- thisChildren) {
            if (perfNode == null) {
              perfNode = new PerfNode(name, thisChild.parentLevel(), thisChild.info)
            } else {
              perfNode.info = perfNode.info.combine(thisChild.info)
            }
            for (child <- thisChild._children) {
              perfNode.addChild(child)
            }
          }
          newChildren += perfNode
        }
        }
        this._children.clear()
        this._children ++= newChildren
      }
      // Children are merged after this level, so the children that a merge brings together are
      // merged too.
      for (thisChild <- _children)
        thisChild.combineSameNameChildrenFromRoot()
      _children = _children.sortWith(_.info.timeInNanos > _.info.timeInNanos)
    }
  }

}
