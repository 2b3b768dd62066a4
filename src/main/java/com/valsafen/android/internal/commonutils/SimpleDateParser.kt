package com.valsafen.android.internal.commonutils

import java.util.Calendar
import java.util.regex.Pattern

/**
 * Only the start is anchored, so find() ignores trailing text: "2017-01-01T10:00" yields
 * 2017-01-01.
 */
@get:JvmName("simpleDateRegexPattern")
private val simpleDateRegex: Pattern by lazy { Pattern.compile("^(\\d+)(?:-(\\d+))?(?:-(\\d+))?") }

/**
 * Get the regular expression pattern for simple dates.
 * The pattern supports variations like '2017-1-1' as well as fully specified dates like '2017-01-01'.
 *
 * The pattern has three capture groups: (year, month, day)
 */
fun getSimpleDateRegex(): Pattern = simpleDateRegex

/**
 * Parses a simple date string (fully specified, or with month or day omitted) into a [Calendar].
 *
 * @see getSimpleDateRegex
 */
fun parseSimpleDateStringToCalendar(stringDate: String): Calendar? =
    simpleDateRegex.matcher(stringDate).takeIf { it.find() }?.run {
        // clear() zeroes the time fields, so "2017" gives 2017-01-01 00:00. The month group is
        // 1-based while Calendar months are 0-based.
        Calendar.getInstance().apply {
            clear()
            set(Calendar.YEAR, checkNotNull(group(1)).toInt())
            set(Calendar.MONTH, group(2)?.run { toInt() - 1 } ?: 0)
            set(Calendar.DAY_OF_MONTH, group(3)?.run { toInt() } ?: 1)
        }
    }
