package com.valsafen.android.internal.cache

import com.valsafen.android.core.cache.SourceCacher

/**
 * An amount of a source to cache, either as a duration in seconds or as a fraction of the source.
 */
internal sealed interface CacheAmount {

    fun isComplete(sourceCacher: SourceCacher): Boolean

    data class Duration(val seconds: Double): CacheAmount {

        override fun isComplete(sourceCacher: SourceCacher): Boolean {
            // Complete once the cached seconds reach the target. A target of zero or below is
            // complete at once.
            return sourceCacher.secondsCached >= seconds
        }
    }

    data class Percentage(val percentage: Double): CacheAmount {

        override fun isComplete(sourceCacher: SourceCacher): Boolean {
            return sourceCacher.percentageCached >= percentage
        }
    }

    companion object {

        /**
         * Parses the amount from the given string.
         * A string ending with a % is interpreted as a percentage, otherwise it is interpreted as a duration.
         */
        fun parse(amount: String): CacheAmount {
            return if (amount.endsWith('%')) {
                // "50%" becomes Percentage(0.5), a fraction compared against percentageCached.
                // Input that is not a number throws NumberFormatException.
                Percentage(amount.removeSuffix("%").toDouble() / 100.0)
            } else {
                Duration(amount.toDouble())
            }
        }
    }
}
