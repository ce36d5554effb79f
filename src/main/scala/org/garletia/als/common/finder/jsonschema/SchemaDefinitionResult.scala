/*
 * Holds guessed schema matches as branches of elements, each pairing a matched shape with its
 * definition shape; queries read the first shape per branch or scan every definition's semantic
 * type IRIs through JsonSchemaUtils.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.Shape

case class GuessedShapeResult(branches: Seq[GuessedBranch]) {
  /**
   * True with no branches or only empty branches.
   */
  def isEmpty: Boolean = branches.forall(_.elements.isEmpty)

  /**
   * Only each branch's first shape; empty branches add nothing.
   */
  def shapes: Seq[Shape] = branches.flatMap { e =>
    e.head.map(_.shape)
  }

  /**
   * A semantic type is one IRI, so only an equal IRI counts.
   */
  def containsSemanticType(iri: String): Boolean =
    branches
      .flatMap(b => b.definitions)
      .exists(s => JsonSchemaUtils.extractSemanticTypeIris(s).contains(iri))

  /**
   * Gives the first prefix match, in branch order and then element order.
   */
  def findSemanticType(prefix: String): Option[String] =
    branches
      .flatMap(b => b.definitions)
      .flatMap(shape => JsonSchemaUtils.extractSemanticTypeIris(shape))
      .find(_.startsWith(prefix))

}

case class GuessedBranch(elements: Seq[GuessedElement]) {
  def definitions: Seq[Shape] = elements.map(_.definition)
  def head: Option[GuessedElement] = elements.headOption
}

case class GuessedElement(shape: Shape, definition: Shape)

object GuessedShapeResult {
  val empty: GuessedShapeResult = GuessedShapeResult(Nil)
}
