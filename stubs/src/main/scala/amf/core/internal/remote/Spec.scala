// Stand-in for AMF's spec identifier (AMF is not served by any registry here).
package amf.core.internal.remote

case class Spec(name: String)
