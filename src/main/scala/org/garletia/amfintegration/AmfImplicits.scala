package org.garletia.amfintegration

import amf.core.client.scala.model.domain.Shape
import amf.core.internal.parser.domain.{Annotations, SourceAST, SourceSchemaDef}
import org.garletia.common.client.lexical.ASTElement

object AmfImplicits {

  implicit class AmfAnnotationsImp(annotations: Annotations) {

    /** The YAML part the element was parsed from. */
    def astElement: Option[ASTElement] = annotations.find(classOf[SourceAST]).map(_.ast)

    /** The schema the parser matched the element against. */
    def sourceSchemaDef: Option[SourceSchemaDef] = annotations.find(classOf[SourceSchemaDef])
  }

  implicit class ShapeImp(shape: Shape) {

    def mergedAndOrXone: Seq[Shape] = shape.and ++ shape.or ++ shape.xone

    /** The then and else shapes of an if/then/else, where set. */
    def conditionalBranches: Seq[Shape] = Seq(shape.thenShape, shape.elseShape).filter(_ != null)
  }
}
