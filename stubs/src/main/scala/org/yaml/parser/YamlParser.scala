// Stand-in for the syaml parser (not served by any registry here): hands on to SnakeYAML and keeps its
// 0-based start and end marks as each part's range.
package org.yaml.parser

import java.io.StringReader

import org.yaml.model._
import org.yaml.snakeyaml.{nodes => sy, Yaml}

import scala.jdk.CollectionConverters._

case class YamlParser(text: String) {

  def documents(): IndexedSeq[YDocument] =
    new Yaml().composeAll(new StringReader(text)).asScala.toIndexedSeq.map(n => new YDocument(node(n), range(n)))

  private def range(n: sy.Node): YRange =
    YRange(n.getStartMark.getLine, n.getStartMark.getColumn, n.getEndMark.getLine, n.getEndMark.getColumn)

  private def node(n: sy.Node): YNode = n match {
    case m: sy.MappingNode =>
      val entries = m.getValue.asScala.toIndexedSeq.map(t => new YMapEntry(node(t.getKeyNode), node(t.getValueNode)))
      new YNode(new YMap(entries, range(n)), YType.Map, range(n))
    case s: sy.SequenceNode =>
      new YNode(new YSequence(s.getValue.asScala.toIndexedSeq.map(node), range(n)), YType.Seq, range(n))
    case s: sy.ScalarNode =>
      new YNode(new YScalar(s.getValue, s.isPlain, range(n)), YType.Str, range(n))
  }
}
