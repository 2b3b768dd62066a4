package com.valsafen.android.internal.ranges

/**
 * Throws IllegalArgumentException unless starts never decrease and each range has start <= end.
 * Empty and single-element lists pass.
 */
private fun List<DoubleRange>.checkSortedByStart() {
  require(this.zipWithNext().map { (a, b) -> a.start <= b.start }.all { it }) {
    "Must be sorted by start."
  }
  require(this.all { it.start <= it.end }) {
    "Start must be less than or equal to end of same range."
  }
}

/**
 * Stricter than sorting: ranges must be disjoint and ordered, and each bound must be valid, so
 * that for example [0,5) followed by (5,10] passes but [0,5) followed by [5,10] throws.
 */
private fun List<DoubleRange>.checkNormalized() {
  for ((i, a) in this.withIndex()) {
    val previous = getOrNull(i - 1)
    if (previous != null) {
      when {
        a.start == previous.end ->
          require(!a.includeStart && !previous.includeEnd) {
            "Two ranges can only touch if the common end point is missing in both."
          }
        a.start > previous.end -> { } // No overlap. Pass.
        else -> throw IllegalArgumentException("The start of a range must be greater than the end of all earlier ranges.")
      }
    }
    when {
      // A zero-width range is only accepted as a closed point such as [3,3].
      a.start == a.end -> require(a.includeStart && a.includeEnd) {
        "A single-point range must include both start and end points."
      }
      a.start < a.end -> { } // Regular range. Pass.
      else -> throw IllegalArgumentException("The start of a range must be less than the end of that same range.")
    }
    // Infinite bounds must be open, and a range can never start at +Infinity or end at -Infinity.
    when (a.start) {
      Double.NEGATIVE_INFINITY -> require(!a.includeStart) {
        "A range starting at -Infinity must have includeStart set to false."
      }
      Double.POSITIVE_INFINITY -> throw IllegalArgumentException("The start of a range must not be +Infinity.")
    }
    when (a.end) {
      Double.POSITIVE_INFINITY -> require(!a.includeEnd) {
        "A range ending at +Infinity must have includeEnd set to false."
      }
      Double.NEGATIVE_INFINITY -> throw IllegalArgumentException("The end of a range must not be -Infinity.")
    }
  }
}

/**
 * Transforms a sequence of successive segment Ranges, ordered ascendingly by start,
 * to one in which all overlapping and touching segment Ranges are compressed
 * into one if they represent objectively the same time segment.
 * A segment Range is allowed to overlap the previous Range object.
 */
fun List<DoubleRange>.coalesce(e: Double = 0.0): List<DoubleRange> {
  // Lists with fewer than two elements are returned as the same instance, not copied.
  if (this.size < 2) return this
  val list = ArrayList<DoubleRange>(this.size)
  val it = this.iterator()
  var part = it.next()
  while (it.hasNext()) {
    // Only strict containment skips r. A range sharing an endpoint with part falls through, so its
    // inclusion flags are still combined.
    val r = it.next()
    // Contained?
    if (part.start < r.start && r.end < part.end) continue

    // We have overlap. Meddle with inclusion a bit.
    val thisStartIsClosed = part.includeStart || (part.start == r.start && r.includeStart)
    // Flags are combined at shared endpoints: part [0,5) with r [3,5] gives a merged end that is
    // closed, i.e. [0,5].
    val thisEndIsClosed = part.includeEnd || (part.end == r.end && r.includeEnd)
    val nextStartIsClosed = r.includeStart || (r.start == part.start && part.includeStart)
    val nextEndIsClosed = r.includeEnd || (r.end == part.end && part.includeEnd)

    // If the end of part is equal to the start of r,
    // the ranges can touch at that live point only if one of them includes the live point.
    val comparison = r.start.compareTo(part.end + e)
    // End is within next, or ends touch.
    if (comparison < 0 || (comparison == 0 && (thisEndIsClosed || nextStartIsClosed))) {
      // Merges when r starts before part.end + e, or exactly there with either side closed. With e
      // = 0.5, [0,5] and [5.4,8] become [0,8]. The merged end is the later of the two: [0,10]
      // and [0,5] give [0,10].
      part = if (r.end < part.end) {
        part.copy(includeStart = thisStartIsClosed)
      } else {
        part.copy(end = r.end, includeStart = thisStartIsClosed, includeEnd = nextEndIsClosed)
      }
      continue
    }
    // GAP, therefore:
    // Add our current assessment and move to the following Range.
    list += part.copy(includeStart = thisStartIsClosed, includeEnd = thisEndIsClosed)
    // Gap: emit part with its combined flags and restart from r.
    part = r.copy(includeStart = nextStartIsClosed, includeEnd = nextEndIsClosed)
  }
  // The pending range is always appended, so two or more inputs never give an empty result.
  list += part
  return list
}

/**
 * Merges two lists of segment Ranges into one.
 * Both lists need to be sorted by start.
 */
fun mergeSorted(left: List<DoubleRange>, right: List<DoubleRange>): List<DoubleRange> {
  val result = ArrayList<DoubleRange>(left.size + right.size)
  var leftCursor = 0
  var rightCursor = 0
  while (leftCursor < left.size && rightCursor < right.size) {
    val l = left[leftCursor]
    val r = right[rightCursor]
    // Equal starts are ordered by end. Fully equal ranges take the right one first.
    if (l.start < r.start || (l.start == r.start && l.end < r.end)) {
      result.add(l)
      leftCursor++
    } else {
      result.add(r)
      rightCursor++
    }
  }
  // One side is exhausted. Append the rest of both lists. Nothing is coalesced, so duplicates
  // remain.
  result += left.slice(leftCursor until left.size)
  result += right.slice(rightCursor until right.size)
  return result
}
