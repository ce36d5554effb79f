// Stand-in for AMF's parse root (AMF is not served by any registry here): the parsed YAML document
// and where it was read from.
package amf.core.internal.parser

import org.yaml.model.YDocument

case class Root(parsed: YDocument, location: String)
