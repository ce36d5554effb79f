// Stand-in for the syaml YAML model (not served by any registry here): the parts the project reads,
// built by the stand-in YamlParser from SnakeYAML's tree.
package org.yaml.model

import org.garletia.common.client.lexical.ASTElement

/** Where a part lies in its text, lines and columns counted from 0, end excluded. */
case class YRange(lineFrom: Int, columnFrom: Int, lineTo: Int, columnTo: Int)

object YRange {
  val empty: YRange = YRange(0, 0, 0, 0)
}

sealed trait YPart extends ASTElement {
  def range: YRange
}

sealed trait YValue extends YPart

class YDocument(val node: YNode, val range: YRange) extends YPart

class YNode(val value: YValue, val tagType: YType, val range: YRange) extends YPart {
  def asScalar: Option[YScalar] = value match {
    case s: YScalar => Some(s)
    case _          => None
  }
}

object YNode {
  def apply(text: String): YNode                   = new YNode(new YScalar(text, true, YRange.empty), YType.Str, YRange.empty)
  def apply(value: YScalar, tagType: YType): YNode = new YNode(value, tagType, value.range)
}

class YMap(val entries: IndexedSeq[YMapEntry], val range: YRange) extends YValue

class YMapEntry(val key: YNode, val value: YNode) extends YPart {
  def range: YRange = YRange(key.range.lineFrom, key.range.columnFrom, value.range.lineTo, value.range.columnTo)
}

class YSequence(val nodes: IndexedSeq[YNode], val range: YRange) extends YValue

/** A scalar's text; `plain` is false where it must be written quoted. */
class YScalar(val text: String, val plain: Boolean, val range: YRange) extends YValue

object YScalar {
  def nonPlain(text: String): YScalar = new YScalar(text, false, YRange.empty)
}

sealed trait YType

object YType {
  case object Str extends YType
  case object Map extends YType
  case object Seq extends YType
}
