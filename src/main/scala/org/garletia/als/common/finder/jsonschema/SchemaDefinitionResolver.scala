package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.client.scala.model.domain.{AmfArray, AmfElement, AmfObject, Shape}
import amf.core.internal.parser.domain.FieldEntry
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import org.garletia.als.common.ASTPartBranch
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils._
import org.garletia.amfintegration.AmfImplicits._
import org.garletia.common.client.lexical.ASTElement

import scala.annotation.tailrec
import scala.collection.mutable

private[jsonschema] case class AncestorPath(ancestor: AmfObject, definitions: Seq[Shape], pathDown: Seq[AmfObject])

class SchemaDefinitionResolver(rootDefinition: Shape) {

  /**
   * Keyed by object id and never overwritten (see cacheObject), so the first definitions recorded
   * for an id win for the resolver's lifetime, and later lookups reuse them.
   */
  private val cache: mutable.Map[String, Seq[Shape]] = mutable.Map.empty

  /** Entry point for completion. Follows the `astPartBranch` down from the nearest known element and builds the
    * schema chain for the element.
    */
  def resolve(element: AmfElement, stack: Seq[AmfElement], astPartBranch: ASTPartBranch): GuessedShapeResult = {
    val allElements = element +: stack

    findNearestKnown(allElements) match {
      case Some((startObj, definitions, fromCache)) =>
        cacheObject(startObj, definitions)
        // Only cached definitions act as initial candidates; the root definition does not.
        val initialCandidates = if (fromCache) definitions else Nil
        GuessedShapeResult(definitions.flatMap { d =>
          findInnerCaching(startObj, d, astPartBranch, initialCandidates, startSeed(fromCache, d))
        })
      case None =>
        GuessedShapeResult.empty
    }
  }

  /** Cached definitions seed the branch with their own element; other definitions start with an empty branch. */
  private def startSeed(fromCache: Boolean, definition: Shape): Seq[GuessedElement] =
    if (fromCache) List(GuessedElement(SchemaDefinitionResolver.unwrapDefinition(definition), definition)) else Nil

  /** Schema definitions that match a field `fieldName` of the element `element`.
    *
    * Searches the stack for the nearest ancestor with a known schema, navigates to that schema, then finds the
    * definitions of `fieldName` in it.
    */
  def resolveField(element: AmfElement, stack: Seq[AmfElement], fieldName: String): GuessedShapeResult = element match {
    case obj: AmfObject =>
      val allObjects = obj +: stack.collect { case o: AmfObject => o }
      resolveFieldFromStack(allObjects, fieldName)
    case _ => GuessedShapeResult.empty
  }

  /** Search the objects stack for an ancestor with a known schema. Once found, navigate from the ancestor to the first
    * object (child) to resolve the intermediate schema.
    */
  private def resolveFieldFromStack(objects: Seq[AmfObject], fieldName: String): GuessedShapeResult = {
    objects.zipWithIndex.collectFirst {
      case (ancestor, idx) if getShapeDefinition(ancestor).isDefined =>
        val definitions   = getShapeDefinition(ancestor).toSeq
        // Objects run nearest-first, so this yields the chain from the ancestor's direct child
        // down to the element itself; when idx is 0 it is empty and the ancestor's own definitions
        // are used.
        val intermediates = objects.take(idx).reverse // [child, ..., immediateParent]
        val leafDefs      = navigateUnfiltered(definitions, intermediates, ancestor)
        val fieldDefs     = leafDefs.flatMap(d => SchemaDefinitionResolver.findFieldDefinitions(d, fieldName))
        if (fieldDefs.nonEmpty) toResult(fieldDefs)
        else GuessedShapeResult.empty
    }
      .getOrElse(GuessedShapeResult.empty)
  }

  /** Navigate from a parent through its children (in top-down order) using unfiltered lookup
    * (findFieldDefinitions without obj context). Stops when no further navigation is possible.
    */
  private def navigateUnfiltered(definitions: Seq[Shape], intermediates: Seq[AmfObject], parent: AmfObject): Seq[Shape] =
    intermediates match {
      case child +: rest =>
        parent.fields.fields().find(SchemaDefinitionResolver.fieldContainsObject(_, child.id)) match {
          case Some(entry) =>
            val childDefs = definitions.flatMap(d =>
              SchemaDefinitionResolver.findFieldDefinitionsForEntry(d, entry, None))
            if (childDefs.nonEmpty) navigateUnfiltered(childDefs, rest, child)
            else definitions
          case None =>
            definitions
        }
      case _ => definitions
    }

  private def resolve(element: AmfElement, stack: Seq[AmfElement]): GuessedShapeResult = {
    element match {
      case obj: AmfObject =>
        cache
          .get(obj.id)
          .map(toResult)
          .getOrElse(computeFromStack(obj, stack.collect { case o: AmfObject => o }))
      case _ => GuessedShapeResult.empty
    }
  }

  private def resolveShapes(element: AmfElement, stack: Seq[AmfElement]): Seq[Shape] =
    resolve(element, stack).shapes

  /** Semantic type IRIs (`http://www.w3.org/ns/shacl#class`) declared on the schema(s) for the element. */
  def resolveSemanticTypeIris(element: AmfElement, stack: Seq[AmfElement]): Seq[String] =
    resolveShapes(element, stack).flatMap(extractSemanticTypeIris)

  /** Walks the AMF tree of `element` following `astPartBranch`, building the chain of guessed elements. For objects:
    * looks up the field whose AST element is on the branch, resolves which definition(s) apply to it, and recurses
    * deeper.
    */
  private def findInnerCaching(
      element: AmfElement,
      definition: Shape,
      astPartBranch: ASTPartBranch,
      candidates: Seq[Shape] = Nil,
      parentElements: Seq[GuessedElement] = Nil
  ): Seq[GuessedBranch] = {

    element match {
      case obj: AmfObject =>
        findInnerObjectCaching(obj, definition, astPartBranch, candidates, parentElements)
      case arr: AmfArray =>
        findInnerArrayCaching(arr, definition, astPartBranch, candidates, parentElements)
      case _ => candidates.map(SchemaDefinitionResolver.toBranch(_, parentElements))
    }
  }

  private def findInnerObjectCaching(
      obj: AmfObject,
      definition: Shape,
      astPartBranch: ASTPartBranch,
      candidates: Seq[Shape],
      parentElements: Seq[GuessedElement]
  ): Seq[GuessedBranch] = {
    // Candidates, when present, are cached in preference to the single definition being followed.
    cacheObject(obj, if (candidates.nonEmpty) candidates else Seq(definition))
    val maybeEntry = obj.fields
      .fields()
      .find(
        _.value.annotations.astElement.exists(SchemaDefinitionResolver.isInBranch(_, astPartBranch))
      )
    val shapes: Seq[Shape] = maybeEntry.toSeq.flatMap(entry => {
      SchemaDefinitionResolver.findViableDefinitions(entry, definition, obj)
    })

    (maybeEntry, shapes) match {
      // No field of this object is on the AST branch, so the cursor sits at this object and the
      // candidates are expanded into their applicable variants.
      case (None, _) =>
        candidates
          .flatMap(SchemaDefinitionResolver.findMatches(_, obj))
          .map(SchemaDefinitionResolver.toBranch(_, parentElements))
      // The branch passes through a field with no matching definition, so this path yields nothing
      // rather than falling back to the candidates.
      case (Some(_), Nil) => Nil
      case (Some(entry), _) =>
        shapes.flatMap { s =>
          findInnerCaching(
            entry.value.value,
            s,
            astPartBranch,
            candidates = shapes,
            parentElements = GuessedElement(SchemaDefinitionResolver.unwrapDefinition(s), s) +: parentElements
          )
        }
    }
  }

  private def findInnerArrayCaching(
      arr: AmfArray,
      definition: Shape,
      astPartBranch: ASTPartBranch,
      candidates: Seq[Shape],
      parentElements: Seq[GuessedElement]
  ): Seq[GuessedBranch] = {
    val itemSchema = definition match {
      // Non-array definitions are used as is for the items.
      case ar: ArrayShape => ar.items
      case other          => other
    }
    arr.values
      .find(_.annotations.astElement.exists(SchemaDefinitionResolver.isInBranch(_, astPartBranch)))
      .map(findInnerCaching(_, itemSchema, astPartBranch, candidates = candidates, parentElements = parentElements))
      .getOrElse(candidates.map(SchemaDefinitionResolver.toBranch(_, parentElements)))
  }

  private def computeFromStack(obj: AmfObject, stack: Seq[AmfObject]): GuessedShapeResult = {
    getShapeDefinition(obj) match {
      case Some(definition) =>
        cacheObject(obj, Seq(definition))
        toResult(Seq(definition))
      case None =>
        collectAncestorPath(stack) match {
          case Some(path) => propagateDown(path, obj)
          case None       => GuessedShapeResult.empty
        }
    }
  }

  /** Walk up the ancestor stack to find the nearest ancestor with known definitions. */
  @tailrec
  private def collectAncestorPath(
      stack: Seq[AmfObject],
      pathDown: List[AmfObject] = Nil
  ): Option[AncestorPath] =
    stack match {
      case ancestor +: rest =>
        // A cached entry takes precedence; otherwise the schema declared on the ancestor itself is
        // tried.
        val definitions = cache.getOrElse(ancestor.id, Nil) match {
          case Nil => getShapeDefinition(ancestor).toSeq
          case d   => d
        }
        if (definitions.nonEmpty) Some(AncestorPath(ancestor, definitions, pathDown))
        else collectAncestorPath(rest, ancestor :: pathDown)
      case _ => None
    }

  /** Propagate definitions from an ancestor down through intermediate objects to the target. */
  private def propagateDown(path: AncestorPath, target: AmfObject): GuessedShapeResult = {
    // The fold turns None at the first intermediate with no child definitions, making the whole
    // result empty; levels resolved before that stay cached.
    val resolved = path.pathDown.foldLeft(Some((path.definitions, path.ancestor)): Option[(Seq[Shape], AmfObject)]) {
      case (Some((defs, parent)), intermediate) =>
        // Several parent definitions may lead to the same child definition; distinct keeps each
        // once.
        val childDefs = defs.flatMap(d => resolveChildDefinition(parent, d, intermediate)).distinct
        if (childDefs.nonEmpty) {
          cacheObject(intermediate, childDefs)
          Some((childDefs, intermediate))
        } else None
      case (None, _) => None
    }
    resolved
      .flatMap { case (defs, parent) =>
        val targetDefs = defs.flatMap(d => resolveChildDefinition(parent, d, target)).distinct
        if (targetDefs.nonEmpty) {
          cacheObject(target, targetDefs)
          Some(toResult(targetDefs))
        } else None
      }
      .getOrElse(GuessedShapeResult.empty)
  }

  /** Resolves the definition of a child object within a parent's schema. Looks up the field containing the child and
    * returns the corresponding field definitions, unwrapped to their items when the field holds an array.
    */
  private def resolveChildDefinition(parent: AmfObject, parentDef: Shape, child: AmfObject): Seq[Shape] = {
    val childDefsMap = SchemaDefinitionResolver.resolveChildDefinitions(parent, parentDef)
    parent.fields
      .fields()
      .find(SchemaDefinitionResolver.fieldContainsObject(_, child.id))
      .map { entry =>
        val defs = childDefsMap.getOrElse(entry.field.value.name, Nil)
        // The child is one item of the array field, so the field's definitions are replaced by
        // their item schemas.
        if (entry.value.value.isInstanceOf[AmfArray]) defs.flatMap(SchemaDefinitionResolver.unwrapToArrayItems)
        else defs
      }
      .getOrElse(Nil)
  }

  /** Finds the nearest element with a known schema (definitions not empty), searching from the first element onwards.
    * If nothing is found, the root definition is used as a fallback for the last object of the elements.
    */
  private def findNearestKnown(elements: Seq[AmfElement]): Option[(AmfObject, Seq[Shape], Boolean)] = {
    elements
      .collectFirst {
        case obj: AmfObject if getShapeDefinition(obj).isDefined =>
          (obj, getShapeDefinition(obj).toSeq, false)
        case obj: AmfObject if cache.contains(obj.id) =>
          (obj, cache(obj.id), true)
      }
      .filter(_._2.nonEmpty)
      .orElse(Option(rootDefinition).flatMap { root =>
        elements.collect { case o: AmfObject => o }.lastOption.map(rootObj => (rootObj, Seq(root), false))
      })
  }

  private def cacheObject(obj: AmfObject, definitions: Seq[Shape]): Unit = {
    // First write wins and empty results are never stored, so an id whose lookup failed can still
    // be resolved later from its own schema or an ancestor.
    if (!cache.contains(obj.id) && definitions.nonEmpty)
      cache.put(obj.id, definitions)
  }

  private def toResult(shapes: Seq[Shape]): GuessedShapeResult =
    GuessedShapeResult(shapes.map(d => GuessedBranch(Seq(GuessedElement(SchemaDefinitionResolver.unwrapDefinition(d), d)))))
}

object SchemaDefinitionResolver {

  /** Unwraps a PropertyShape to its range. */
  private def unwrapDefinition(shape: Shape): Shape = shape match {
    case ps: PropertyShape => ps.range
    case s                 => s
  }

  def fieldContainsObject(entry: FieldEntry, childId: String): Boolean =
    entry.value.value match {
      case o: AmfObject => o.id == childId
      // For array fields the child matches if any object item has its id.
      case a: AmfArray  => a.values.exists { case o: AmfObject => o.id == childId; case _ => false }
      case _            => false
    }

  /** Builds a branch with the element for `shape` prepended to `parentElements`. */
  private def toBranch(shape: Shape, parentElements: Seq[GuessedElement]): GuessedBranch =
    GuessedBranch(GuessedElement(unwrapDefinition(shape), shape) +: parentElements)

  private def isInBranch(element: ASTElement, astPartBranch: ASTPartBranch): Boolean =
    (astPartBranch.node +: astPartBranch.stack).contains(element)

  /** Maps each field name of `obj` to its viable definitions within `parentDefinition`; fields without definitions are
    * left out.
    */
  private def resolveChildDefinitions(obj: AmfObject, parentDefinition: Shape): Map[String, Seq[Shape]] = {
    obj.fields
      .fields()
      .flatMap { entry =>
        val fieldName   = entry.field.value.name
        val definitions = findViableDefinitions(entry, parentDefinition, obj)
        if (definitions.nonEmpty) Some(fieldName -> definitions)
        else None
      }
      .toMap
  }

  private def findViableDefinitions(entry: FieldEntry, definition: Shape, obj: AmfObject): Seq[Shape] = {
    findFieldDefinitionsForEntry(definition, entry, Some(obj))
  }

  /** Looks up the definitions for the field of `entry`. Tries the parsed field name first, then falls back to the JSON
    * key name (`doc.displayName`).
    */
  private[jsonschema] def findFieldDefinitionsForEntry(
      definition: Shape,
      entry: FieldEntry,
      obj: Option[AmfObject]
  ): Seq[Shape] = {
    val parsedName   = entry.field.value.name
    val byParsedName = findFieldDefinitions(definition, parsedName, obj)
    if (byParsedName.nonEmpty) byParsedName
    else {
      val jsonKey = entry.field.doc.displayName
      // The JSON key is tried only when it exists and differs, avoiding a repeated identical
      // lookup.
      if (jsonKey.nonEmpty && jsonKey != parsedName)
        findFieldDefinitions(definition, jsonKey, obj)
      else Nil
    }
  }

  /** Looks up the definitions for a field `fieldName` of a `definition` schema.
    *
    * Handles: variants, NodeShape with properties, and additionalProperties as fallback.
    */
  private[jsonschema] def findFieldDefinitions(
      definition: Shape,
      fieldName: String,
      obj: Option[AmfObject] = None
  ): Seq[Shape] = {
    definition match {
      case ps: PropertyShape => findFieldDefinitions(ps.range, fieldName, obj)
      case ar: ArrayShape    => findFieldDefinitions(ar.items, fieldName, obj)
      case ns: NodeShape =>
        // The declared property name takes precedence over a pattern-name match.
        val declared = findProperty(ns, fieldName)
        val fromVariants = expandVariants(ns, obj).flatMap(findFieldDefinitions(_, fieldName, obj))
        val merged = (declared.toSeq ++ fromVariants).distinct
        if (merged.nonEmpty) merged
        else Option(ns.additionalPropertiesSchema).toSeq
      case other =>
        expandVariants(other, obj).flatMap(findFieldDefinitions(_, fieldName, obj))
    }
  }

  @tailrec
  private[jsonschema] def unwrapToArrayItems(shape: Shape): Seq[Shape] = shape match {
    case ps: PropertyShape => unwrapToArrayItems(ps.range)
    // A null items schema yields no definitions rather than a null entry.
    case ar: ArrayShape    => Option(ar.items).toSeq
    case other             => Seq(other)
  }

  @tailrec
  private def findMatches(definition: Shape, obj: AmfObject): Seq[Shape] = {
    definition match {
      case ps: PropertyShape =>
        findMatches(ps.range, obj)
      // For allOf only the members are returned, not the combining shape itself.
      case ns if ns.and.nonEmpty =>
        ns.and
      case ns if ns.or.isEmpty && ns.xone.isEmpty =>
        val cond = ns.conditionalBranches
        // With no or/xone the shape itself applies, followed by any conditional branches.
        if (cond.nonEmpty) ns +: cond
        else Seq(ns)
      case ns =>
        // The combining shape is dropped here; only or/xone variants valid for obj remain, plus
        // conditional branches.
        filterValidVariants(ns.or ++ ns.xone, obj) ++ ns.conditionalBranches
    }
  }

  /** Resolver that resolves nothing. */
  val empty: SchemaDefinitionResolver = new SchemaDefinitionResolver(null) {
    override def resolve(element: AmfElement, stack: Seq[AmfElement], astPartBranch: ASTPartBranch): GuessedShapeResult =
      GuessedShapeResult.empty
    override def resolveField(element: AmfElement, stack: Seq[AmfElement], fieldName: String): GuessedShapeResult =
      GuessedShapeResult.empty
    override def resolveSemanticTypeIris(element: AmfElement, stack: Seq[AmfElement]): Seq[String] =
      Nil
  }
}
