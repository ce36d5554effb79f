package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfArray, AmfObject, Shape}
import amf.core.internal.parser.domain.FieldEntry
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject
import org.garletia.amfintegration.AmfImplicits.ShapeImp

/**
  * Shared JSON Pointer / JSON Schema path navigation utilities.
  *
  * All internal paths use RFC 6901 JSON Pointer format (slash-separated).
  */
object JsonPointerNavigator {

    /**
      * Parse a JSON Pointer string into individual segments.
      *
      * Handles both absolute paths ("/a/b/c") and paths without leading slash ("a/b/c").
      * Applies RFC 6901 unescaping: ~1 -> /, ~0 -> ~
      *
      * @param path JSON Pointer string
      * @return sequence of unescaped path segments
      */
    def parseJsonPointer(path: String): Seq[String] = {
        val normalized = if (path.startsWith("/")) path.substring(1) else path
        // Only one leading slash is stripped. String.split drops trailing empty strings, so "a/b/"
        // gives a, b, while "a//b" keeps an empty middle segment.
        if (normalized.isEmpty) Seq.empty
        else normalized.split("/").toSeq.map(decodeSegment)
    }

    /**
      * Unescape a single JSON Pointer segment per RFC 6901.
      * Order: ~1 -> / first, then ~0 -> ~
      */
    def decodeSegment(segment: String): String =
        // Order matters: "~01" must decode to "~1". Replacing "~1" first leaves it as "~01", then
        // "~0" gives "~1". Reversed, it would become "~1" and then "/".
        segment.replace("~1", "/").replace("~0", "~")

    /**
      * Escape a single segment for use in a JSON Pointer per RFC 6901.
      * Order: ~ -> ~0 first, then / -> ~1
      */
    def encodeSegment(segment: String): String =
        // Order matters: "a/b" encodes to "a~1b". Replacing "/" first would let the later "~" pass
        // turn it into "a~01b".
        segment.replace("~", "~0").replace("/", "~1")

    // ========================================
    // JSON-LD instance document navigation
    // ========================================

    /**
      * Resolve an AmfObject node from a JsonLDInstanceDocument by navigating a JSON Pointer path.
      * An empty or root path yields the encoded root object (or the unit itself for other units).
      */
    def resolveNodeByPath(unit: BaseUnit, nodePath: String): Option[AmfObject] = {
        if (nodePath.isEmpty || nodePath == "/") {
            unit match {
                // A document that encodes nothing, or whose first element is not an AmfObject,
                // yields None.
                case doc: JsonLDInstanceDocument => doc.encodes.headOption.collect { case o: AmfObject => o }
                case other                       => Some(other)
            }
        } else {
            val pathSegments = parseJsonPointer(nodePath)
            unit match {
                case doc: JsonLDInstanceDocument =>
                    doc.encodes.headOption
                        .collect { case o: AmfObject => o }
                        .flatMap(navigatePath(_, pathSegments))
                // Non-root paths only resolve inside JSON-LD instance documents.
                case _ => None
            }
        }
    }

    /**
      * Navigate through an AmfObject following a sequence of path segments.
      * Handles direct JsonLDObject fields and numeric index segments into array fields.
      */
    def navigatePath(obj: AmfObject, pathSegments: Seq[String]): Option[AmfObject] = {
        if (pathSegments.isEmpty) return Some(obj)

        val segment   = pathSegments.head
        val remaining = pathSegments.tail

        obj match {
            case jsonObj: JsonLDObject => navigateJsonLDObject(jsonObj, segment, remaining)
            case _                     => None
        }
    }

    private def navigateJsonLDObject(jsonObj: JsonLDObject, segment: String, remaining: Seq[String]): Option[AmfObject] = {
        findFieldByName(jsonObj, segment).flatMap { fe =>
            fe.value.value match {
                case nestedObj: JsonLDObject => navigatePath(nestedObj, remaining)
                case array: AmfArray =>
                    // The segment after an array field is the index into it.
                    remaining.headOption.flatMap(tryParseInt) match {
                        case Some(index) if index >= 0 && index < array.values.size =>
                            array.values(index) match {
                                case arrayObj: JsonLDObject => navigatePath(arrayObj, remaining.tail)
                                case _                     => None
                            }
                        case _ => None
                    }
                case _ =>
                    // A scalar can't be returned as an AmfObject, so a path ending on it yields
                    // the object that holds it. Any deeper segments fail.
                    if (remaining.isEmpty) Some(jsonObj) else None
            }
        }.orElse {
            // Also reached when a field matched but navigation below it failed. A numeric segment
            // then indexes every array field, and the first one that resolves wins.
            tryParseInt(segment) match {
                case Some(index) =>
                    jsonObj.fields.fields.flatMap { fe =>
                        fe.value.value match {
                            case array: AmfArray if index >= 0 && index < array.values.size =>
                                array.values(index) match {
                                    case arrayObj: JsonLDObject => navigatePath(arrayObj, remaining)
                                    case _                     => None
                                }
                            case _ => None
                        }
                    }.headOption
                case None => None
            }
        }
    }

    def findFieldByName(jsonObj: JsonLDObject, name: String): Option[FieldEntry] =
        jsonObj.fields.fields.find(fe => fe.field.value.name == name)

    /**
     * Non-numeric or out-of-Int-range text yields None rather than throwing.
     */
    def tryParseInt(s: String): Option[Int] = scala.util.Try(s.toInt).toOption

    // ========================================
    // JSON Schema shape navigation
    // ========================================

    /**
      * Resolve a shape by navigating a JSON Pointer path through the schema structure.
      */
    def resolveShapeByPath(rootShape: Shape, nodePath: String): Option[Shape] = {
        if (nodePath.isEmpty || nodePath == "/") {
            Some(rootShape)
        } else {
            val pathSegments = parseJsonPointer(nodePath)
            navigateShapePath(rootShape, pathSegments)
        }
    }

    private def navigateShapePath(shape: Shape, pathSegments: Seq[String]): Option[Shape] = {
        if (pathSegments.isEmpty) {
            return Some(shape)
        }

        val segment   = pathSegments.head
        val remaining = pathSegments.tail

        val effectiveShape: Shape =
            // The first NodeShape among the merged combinator members that declares the segment is
            // used. If none does, the shape itself is tried.
            if (shape.mergedAndOrXone.nonEmpty) {
                shape.mergedAndOrXone
                    .collectFirst { case ns: NodeShape if JsonSchemaUtils.findProperty(ns, segment).isDefined => ns }
                    .getOrElse(shape)
            } else {
                shape
            }

        effectiveShape match {
            case nodeShape: NodeShape =>
                JsonSchemaUtils
                    .findProperty(nodeShape, segment)
                    .flatMap(prop => navigateShapePath(prop.range, remaining))
            case arrayShape: ArrayShape =>
                segment match {
                    // Any integer, including a negative one, selects the single items shape. There
                    // is no bound to check against.
                    case pattern if tryParseInt(pattern).isDefined => navigateShapePath(arrayShape.items, remaining)
                    case _                                         => None
                }
            case _ => None
        }
    }
}
