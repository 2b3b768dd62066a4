/*
 * Implements HespApi with no behaviour: adding and removing listeners and goLive are ignored,
 * getManifest always returns null and isLive always returns false.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.api.hesp.HespApi
import org.json.JSONObject

internal class NoOpHespApi : HespApi {
    override fun addEventListener(eventListener: HespApi.EventListener) {
        // do nothing
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        // do nothing
    }

    override fun getManifest(): JSONObject? {
        return null
    }

    override fun goLive() {
        // do nothing
    }

    override fun isLive(): Boolean {
        return false
    }
}
