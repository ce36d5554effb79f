// Stand-in for the syaml renderers (not served by any registry here): renders scalar nodes, the only
// ones the project writes.
package org.yaml.render

import org.yaml.model.{YNode, YScalar}

case class YamlRenderOptions()

case class JsonRenderOptions()

private object ScalarText {
  def of(node: YNode): YScalar =
    node.asScalar.getOrElse(throw new UnsupportedOperationException("the stand-in renders scalar nodes only"))

  /** Double-quoted, with backslash escapes for quotes, backslashes and control characters. */
  def quoted(text: String): String =
    text.flatMap {
      case '"'           => "\\\""
      case '\\'          => "\\\\"
      case '\n'          => "\\n"
      case '\r'          => "\\r"
      case '\t'          => "\\t"
      case c if c < ' '  => f"\\u${c.toInt}%04x"
      case c             => c.toString
    }.mkString("\"", "", "\"")
}

object YamlRender {
  /** A plain scalar as its text; a non-plain one double-quoted. */
  def render(node: YNode, indent: Int, options: YamlRenderOptions): String = {
    val scalar = ScalarText.of(node)
    (" " * indent) + (if (scalar.plain) scalar.text else ScalarText.quoted(scalar.text))
  }
}

object JsonRender {
  /** Always a JSON string. */
  def render(node: YNode, indent: Int, options: JsonRenderOptions): String =
    (" " * indent) + ScalarText.quoted(ScalarText.of(node).text)
}
