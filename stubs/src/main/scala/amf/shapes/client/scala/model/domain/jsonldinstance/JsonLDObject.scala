// Stand-in for AMF's JSON-LD instance object (AMF is not served by any registry here): one parsed
// YAML map, a field per key.
package amf.shapes.client.scala.model.domain.jsonldinstance

import amf.core.client.scala.model.domain.AmfObject

class JsonLDObject extends AmfObject
