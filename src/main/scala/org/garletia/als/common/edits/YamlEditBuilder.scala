/*
 * Builds text edits and snippets that change YAML or JSON maps in place: replacing a scalar value,
 * rendering a new key-value line, deleting an entry, and finding where to append one. Scalar text
 * first goes through buildScalarNode, which marks values that would otherwise read as another type
 * or structure as non-plain strings. It is then rendered by the JSON or YAML renderer that isJson
 * selects. Removal and insertion work from the parsed nodes' line ranges and always use column 0,
 * so they act on whole lines.
 */
package org.garletia.als.common.edits

import org.garletia.als.convert.LspRangeConverter
import org.garletia.common.client.lexical.Position
import org.garletia.als.common.dtoTypes.{Position => DtoPosition, PositionRange}
import org.garletia.lsp.edit.TextEdit
import org.yaml.model.{YMap, YMapEntry, YNode, YScalar, YType}
import org.yaml.render.{JsonRender, JsonRenderOptions, YamlRender, YamlRenderOptions}

object YamlEditBuilder {

  def updateScalarValue(entry: YMapEntry, newValue: String, isJson: Boolean): TextEdit = {

    // The edit spans only the value node, so the key and the separator before it are left as they
    // are.
    val pos      = entry.value.range
    val lspRange = LspRangeConverter.toLspRange(PositionRange(pos))

    val node = buildScalarNode(newValue)
    val formattedValue =
      if (isJson) {
        // trim removes surrounding whitespace from the rendered text so it fits inline after the
        // existing key.
        JsonRender.render(node, 0, JsonRenderOptions()).trim
      } else {
        YamlRender.render(node, 0, YamlRenderOptions()).trim
      }

    TextEdit(lspRange, formattedValue)
  }

  private def buildScalarNode(value: String): YNode = {
    if (needsYamlQuoting(value)) {
      YNode(YScalar.nonPlain(value), YType.Str) // triggers quoting in YAML output
    } else {
      YNode(value)
    }
  }

  /**
   * indentation counts spaces. The key is interpolated as given, wrapped in double quotes only for
   * JSON, and no trailing comma or newline is added.
   */
  def createScalarEntry(key: String, value: String, indentation: Int, isJson: Boolean): String = {
    val indent = " " * indentation

    val node = buildScalarNode(value)
    val formattedValue =
      if (isJson) {
        JsonRender.render(node, 0, JsonRenderOptions()).trim
      } else {
        YamlRender.render(node, 0, YamlRenderOptions()).trim
      }

    if (isJson) {
      s"""$indent"$key": $formattedValue"""
    } else {
      s"""$indent$key: $formattedValue"""
    }
  }

  /**
   * The range runs from column 0 of the key's line to column 0 of the line after endLine, so whole
   * lines are deleted, including the final newline.
   */
  def removeEntry(entry: YMapEntry, parentMap: Option[YMap] = None): TextEdit = {
    val startLine = entry.key.range.lineFrom
    val endLine   = calculateEntryEndLine(entry, parentMap)

    val extendedRange = PositionRange(
      DtoPosition(Position(startLine, 0)),
      DtoPosition(Position(endLine + 1, 0))
    )

    TextEdit(LspRangeConverter.toLspRange(extendedRange), "")
  }

  private def calculateEntryEndLine(entry: YMapEntry, parentMap: Option[YMap]): Int = {
    parentMap
      .flatMap { yMap =>
        val entries = yMap.entries
        // The entry is located by its key's start line, so the first entry starting on that line
        // is taken.
        val idx     = entries.indexWhere(_.key.range.lineFrom == entry.key.range.lineFrom)
        if (idx >= 0 && idx < entries.size - 1) {
          // Stopping just before the next sibling's key also removes any blank or comment lines
          // between the two entries.
          Some(entries(idx + 1).key.range.lineFrom - 1)
        } else None
      }
      .getOrElse {
        // Used for the last entry or when no parent map is given. A value ending at the start of a
        // later line than its key drops that line.
        val valueEndLine = entry.value.range.lineTo
        val keyEndLine   = entry.key.range.lineTo
        if (valueEndLine == keyEndLine || entry.value.range.columnTo > 0) valueEndLine
        else valueEndLine - 1
      }
  }

  def findEntry(yMap: YMap, key: String): Option[YMapEntry] = {
    // Only scalar keys can match, and the text must be exactly equal.
    yMap.entries.find(e => e.key.asScalar.exists(_.text == key))
  }

  def getEntryIndentation(entry: YMapEntry): Int = {
    entry.key.range.columnFrom
  }

  def getMapIndentation(yMap: YMap): Int = {
    // An empty map gives 0.
    yMap.entries.headOption.map(_.key.range.columnFrom).getOrElse(0)
  }

  def getInsertPosition(yMap: YMap): org.garletia.lsp.feature.common.Range = {
    yMap.entries.lastOption match {
      case Some(lastEntry) =>
        val keyEndLine   = lastEntry.key.range.lineTo
        val valueEndLine = lastEntry.value.range.lineTo
        val endLine      = Math.max(keyEndLine, valueEndLine)

        // Same rule as removal: a single-line entry, or a value ending inside its last line, inserts
        // on the next line; a multi-line value ending at the start of a line inserts on that line.
        val insertLine =
          if (valueEndLine == keyEndLine || lastEntry.value.range.columnTo > 0) endLine + 1
          else endLine

        val pos = DtoPosition(Position(insertLine, 0))
        LspRangeConverter.toLspRange(PositionRange(pos, pos))

      case None =>
        // For an empty map, insertion goes on the line after the map's first line.
        val pos = DtoPosition(Position(yMap.range.lineFrom + 1, 0))
        LspRangeConverter.toLspRange(PositionRange(pos, pos))
    }
  }

  private def needsYamlQuoting(value: String): Boolean = {
    value.isEmpty ||
    value.contains(":") ||
    value.contains("#") ||
    value.contains("\n") ||
    value.startsWith(" ") ||
    value.endsWith(" ") ||
    value.startsWith("'") ||
    value.startsWith("\"") ||
    value.startsWith("-") ||
    value.startsWith("[") ||
    value.startsWith("{") ||
    isYamlKeyword(value)
  }

  private def isYamlKeyword(value: String): Boolean = {
    // Matching is case-insensitive, so "Yes" and "NULL" are quoted too.
    val lower = value.toLowerCase
    lower == "true" || lower == "false" || lower == "null" || lower == "yes" || lower == "no"
  }
}
