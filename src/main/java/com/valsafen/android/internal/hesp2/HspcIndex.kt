/*
 * Holds an index number and optional offset taken from emsg init data.
 */
package com.valsafen.android.internal.hesp2

data class HspcIndex(
    val number: Long,
    val offset: Long?
) {
    companion object {
        fun from(emsgInitData: EmsgInitData) = HspcIndex(emsgInitData.index, emsgInitData.offset)
    }
}
