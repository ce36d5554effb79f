// Stand-in for AMF's vocabulary namespaces (AMF is not served by any registry here).
package amf.core.client.scala.vocabulary

object Namespace {
  object Core {
    val base: String = "http://garletia.org/vocabularies/core#"
  }
}
