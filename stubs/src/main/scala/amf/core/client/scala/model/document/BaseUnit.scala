// Stand-in for AMF's base unit (AMF is not served by any registry here): a parsed document.
package amf.core.client.scala.model.document

import amf.core.client.scala.model.domain.AmfObject

abstract class BaseUnit extends AmfObject
