package org.garletia.als.convert

import org.garletia.als.common.dtoTypes.{Position, PositionRange}
import org.garletia.lsp.feature.common.{Range, Position => LspPosition}

/**
 * Both sides count lines and columns from 0, so nothing is added or subtracted.
 */
object LspRangeConverter {
  private def toLspPosition(position: Position): LspPosition = LspPosition(position.line, position.column)

  def toLspRange(range: PositionRange): Range = Range(toLspPosition(range.start), toLspPosition(range.end))
}
