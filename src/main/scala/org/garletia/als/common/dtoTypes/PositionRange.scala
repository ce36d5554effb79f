/*
 * Zero-based line and column positions, built from lexical positions or YAML ranges, and ranges
 * made of two such positions.
 */
package org.garletia.als.common.dtoTypes

import org.garletia.common.client.lexical.{Position => LexicalPosition}
import org.yaml.model.YRange

/**
 * Lines and columns count from 0.
 */
case class Position(line: Int, column: Int)

object Position {
  def apply(position: LexicalPosition): Position = Position(position.line, position.column)
}

case class PositionRange(start: Position, end: Position)

object PositionRange {
  def apply(range: YRange): PositionRange =
    // The from-line and from-column give the start; the to-line and to-column give the end.
    PositionRange(Position(range.lineFrom, range.columnFrom), Position(range.lineTo, range.columnTo))
}
