/*
 * A process-wide singleton that opens and ends Cast sessions through the Google Cast framework.
 * startSession runs on the main thread, finds the last resumed Activity, caches that Activity's
 * shared CastContext, and shows a route-picking dialog only when no Cast session is current.
 * stopSession ends the current session through that cached context, so it only logs and returns
 * until startSession has got past its Activity checks. exitConnectedManualPlayers walks the player
 * of every shared view and exits those that are connected under CastStrategy.MANUAL.
 */
package com.valsafen.android.internal.globalcast

import android.util.Log
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.GlobalChromecast
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.internal.activitytracker.ActivityTracker
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.ThreadUtil
import com.valsafen.android.internal.sharedcontext.SharedViewContext

/**
 * Android implementation class of [GlobalChromecast].
 */
class GlobalChromecastImpl private constructor() : GlobalChromecast {
    /**
     * Assigned only inside startSession once an Activity is found. Null makes stopSession log and
     * return.
     */
    private var castContext: CastContext? = null

    override fun startSession() {
        startSession(null)
    }

    fun startSession(onDialogCancelled: Runnable?) {
        // runOrPost runs the block at once when already on the main thread and otherwise queues it
        // there. The caller never waits, so castContext may still be null right after this
        // returns.
        ThreadUtil.createMainThreadUtil().runOrPost(Runnable {
            val activityTracker = ActivityTracker.getInstance()
            // With no ActivityTracker there is no Activity to host the dialog, so it logs an error
            // when the tag is enabled and gives up.
            if (activityTracker == null) {
                if (TagLogger.isTagEnabled(TAG)) {
                    val msg = "Tried to call startSession(), but cannot start a session because GlobalCast was not initialized with an Activity."
                    Log.e(TAG, msg)
                    TagLogger.dispatchLog(6, TAG, msg)
                }
                return@Runnable
            }
            val activity = activityTracker.lastResumedActivity
            if (activity == null) {
                if (TagLogger.isTagEnabled(TAG)) {
                    val msg = "Tried to call startSession(), but cannot start a session because no Activity is currently active."
                    Log.e(TAG, msg)
                    TagLogger.dispatchLog(6, TAG, msg)
                }
                return@Runnable
            }
            castContext = CastContext.getSharedInstance(activity)
            // If a session already exists, no dialog appears, and onDialogCancelled is never run.
            if (castContext!!.sessionManager.currentCastSession == null) {
                val mediaRouter = MediaRouter.getInstance(activity)
                val mediaRouteSelector = castContext!!.mergedSelector
                val mediaRouteDialog = CastDialogFactory.createDialog(mediaRouter, mediaRouteSelector, activity)
                if (onDialogCancelled != null) {
                    // Runs only when the dialog is cancelled, not when a route is chosen.
                    mediaRouteDialog.setOnCancelListener { onDialogCancelled.run() }
                }
                mediaRouteDialog.show()
            }
        })
    }

    override fun stopSession() {
        stopSession(true)
    }

    /**
     * The public stopSession passes true. The local copy pins the context seen now for the posted
     * block, even if the field is reassigned before that block runs.
     */
    fun stopSession(stopCasting: Boolean) {
        val castContext = castContext
        if (castContext == null) {
            if (TagLogger.isTagEnabled(TAG)) {
                val msg = "Tried to call stopSession(), but cannot stop casting because it was never started."
                Log.e(TAG, msg)
                TagLogger.dispatchLog(6, TAG, msg)
            }
            return
        }
        ThreadUtil.createMainThreadUtil().runOrPost(Runnable { castContext.sessionManager.endCurrentSession(stopCasting) })
    }

    fun exitConnectedManualPlayers() {
        // Covers every view in the shared map, not only the view that started the session.
        val cvTpvMap = SharedViewContext.valsafenViewSharedContext().tpvMap
        for (valsaFenView in cvTpvMap.values) {
            val cast: Cast = valsaFenView.cast
            // Players that are not CONNECTED are skipped, so their state is left untouched.
            if (cast.chromecast.state != PlayerCastState.CONNECTED) {
                continue
            }
            try {
                // The cast fails when the chromecast is not a ChromecastImpl. The catch below logs
                // that, or any exception from exit, and moves on to the next view instead of
                // stopping the loop.
                val chromecast = cast.chromecast as ChromecastImpl
                if (CastStrategy.MANUAL == chromecast.castStrategy) {
                    chromecast.exit()
                }
            } catch (e: Exception) {
                if (TagLogger.isTagEnabled(TAG)) {
                    val msg = "Failed to exit players with CastStrategy.MANUAL: " + e.message
                    Log.e(TAG, msg)
                    TagLogger.dispatchLog(6, TAG, msg)
                }
            }
        }
    }

    companion object {
        private const val TAG = "THEO_Chromecast"

        @JvmStatic
        val instance: GlobalChromecastImpl by lazy {
            GlobalChromecastImpl()
        }
    }
}
