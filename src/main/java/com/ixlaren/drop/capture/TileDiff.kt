package com.ixlaren.drop.capture

/**
 * The tile hashes of the last emitted frame, kept to find the 16x16 tiles that changed: the grid
 * size they belong to, a spare array for the next frame's hashes and the dirty flags per tile.
 */
class TileDiff {
  var prevHashes: LongArray? = null
  var prevWidth = 0
  var prevHeight = 0
  var scratch = LongArray(0)
  var dirty = BooleanArray(0)
}
