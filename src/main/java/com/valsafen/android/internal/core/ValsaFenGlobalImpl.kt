/*
 * Provides the process-wide ValsaFenGlobal object. It is created once with the application context
 * and holds SSL and playback settings, a cache that is built lazily, a logger, and the registry of
 * content-protection integrations. Building it registers each built-in DRM vendor integration
 * against itself, and callers can add more through registerContentProtectionIntegration.
 * initRuntime is a separate call that starts the com.tns runtime if needed and then sets up the
 * registry's bridge.
 */
package com.valsafen.android.internal.core

import android.app.Application
import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.settings.PlaybackSettings
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.api.util.Logger
import com.valsafen.android.core.jsenv.AppContextHelper
import com.valsafen.android.internal.settings.PlaybackSettingsImpl
import com.valsafen.android.internal.settings.SslSettingsImpl
import com.valsafen.android.internal.cache.CacheImpl
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.ThreadUtil
import com.valsafen.android.internal.drm.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.drm2.AxinomIntegration
import com.valsafen.android.internal.drm2.AzureIntegration
import com.valsafen.android.internal.drm2.DRMTodayIntegration
import com.valsafen.android.internal.drm2.IrdetoIntegration
import com.valsafen.android.internal.drm2.KeyOsIntegration
import com.valsafen.android.internal.drm2.TitaniumIntegration
import com.valsafen.android.internal.drm2.VudrmIntegration
import com.valsafen.android.internal.drm2.XstreamContentProtectionIntegration
import com.tns.RuntimeHelper

class ValsaFenGlobalImpl private constructor(private val applicationContext: Context) : ValsaFenGlobal {
  companion object {
    private var instance: ValsaFenGlobalImpl? = null

    @JvmStatic
    fun getSharedInstance(context: Context): ValsaFenGlobalImpl {
      // Once an instance exists, the context argument is ignored and the stored instance keeps the
      // application context from the first call.
      return instance ?: ValsaFenGlobalImpl(context.applicationContext).also {
        instance = it
      }
    }
  }

  internal fun initRuntime() {
    // The runtime is initialised only when it is not already running, and the bridge setup comes
    // after that check so it runs once the runtime exists.
    ThreadUtil.createMainThreadUtil().runOrPostBlocking {
      if (!com.tns.Runtime.isInitialized()) {
        RuntimeHelper.initRuntime(applicationContext)
      }
      // init bridges
      contentProtectionIntegrationInitProvider.initBridge()
    }
  }

  override val ssl: SslSettings = SslSettingsImpl(applicationContext)

  override val playbackSettings: PlaybackSettings = PlaybackSettingsImpl()

  /**
   * This is declared above the init block, so Kotlin initialises the registry before the vendor
   * register calls run.
   */
  val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry =
    ContentProtectionIntegrationRegistry()

  /**
   * CacheImpl is built on the first read of cache or getCacheInstance, not at construction.
   */
  override val cache: Cache by lazy {
    return@lazy CacheImpl(applicationContext)
  }

  init {
    // The cast holds because getSharedInstance passes context.applicationContext; any other
    // Context would throw ClassCastException here.
    AppContextHelper.createInstance(applicationContext as Application)

    // Initialize DRM modules (one module per vendor)
    AzureIntegration.register(this)
    AxinomIntegration.register(this)
    DRMTodayIntegration.register(this)
    IrdetoIntegration.register(this)
    KeyOsIntegration.register(this)
    // Titanium is the only integration that also receives the application context.
    TitaniumIntegration.register(this, applicationContext)
    VudrmIntegration.register(this)
    XstreamContentProtectionIntegration.register(this)

  }

  override fun registerContentProtectionIntegration(
    integrationId: String,
    keySystem: KeySystemId,
    integrationFactory: ContentProtectionIntegrationFactory,
  ) {
    contentProtectionIntegrationInitProvider.registerContentProtectionIntegration(
      integrationId,
      keySystem, integrationFactory
    )
  }

  /**
   * This stays null until setApplicationInstance is called and is separate from the context passed
   * to the constructor.
   */
  var application: Application? = null
    private set

  override fun setApplicationInstance(application: Application) {
    this.application = application
  }

  fun getCacheInstance(): Cache {
    return cache
  }

  override val logger: Logger
    get() = TagLogger
}
