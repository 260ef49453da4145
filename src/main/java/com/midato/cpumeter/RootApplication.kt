/*
 * Builds the app's object graph once per process when the Application is created, then loads saved
 * state and starts notifications. One BatteryManager and one private SharedPreferences file are
 * shared by every data source that takes them. Data sources are wrapped in adapters, adapters are
 * passed to monitors and repositories, and those feed CollectorController. The results are exposed
 * as read-only lateinit properties so components such as CollectorService can read them from the
 * Application.
 */
package com.midato.cpumeter

import android.content.Context
import android.os.BatteryManager

import appinfo.AppInfoLocalDataSource

import base.BaseApplication

import batteryadapter.BatteryCpuAdapter
import batteryadapter.BatteryLevelAdapter
import batteryadapter.ChargeAdapter
import batteryadapter.SessionAdapter

import batterydata.BatteryLocalDataSource
import batterydata.BatteryRemoteDataSource
import batterydata.ChargeLocalDataSource
import batterydata.SessionLocalDataSource

import controller.CollectorController

import monitor.BatteryRepository
import monitor.ChargeMonitor
import monitor.CpuMeter
import monitor.SessionManager

import notification.NotificationHelper

import output.Notifier
import output.WidgetUpdater

import outputadapter.NotifierAdapter
import outputadapter.WidgetAdapter

import outputdata.NotifierLocalDataSource
import outputdata.WidgetLocalDataSource

import permission.PermissionHelper

import permissiondata.AndroidPermissionRemoteDataSource

import settings.SettingsRepository

import timeadapter.TimeAdapter

import timedata.PlatformTimeSource

import timing.SessionTimer

import unnamed.AndroidSettingsLocalDataSource
import unnamed.SettingsLocalDataSource

/**
 * Each lateinit property is assigned only inside onCreate, so reading one before onCreate has run
 * throws UninitializedPropertyAccessException; the private setters keep other classes from
 * replacing an instance.
 */
class RootApplication : BaseApplication() {
    lateinit var permissionHelper: PermissionHelper
        private set

    lateinit var settingsRepository: SettingsRepository
        private set

    lateinit var batteryRepository: BatteryRepository
        private set

    lateinit var sessionManager: SessionManager
        private set

    lateinit var chargeMonitor: ChargeMonitor
        private set

    lateinit var cpuMeter: CpuMeter
        private set

    lateinit var ticker: SessionTimer
        private set

    lateinit var notifier: Notifier
        private set

    lateinit var widgetUpdater: WidgetUpdater
        private set

    lateinit var collectorController: CollectorController
        private set

    override fun onCreate() {
        super.onCreate()

        // NotificationHelper is initialised before any object is wired, so notifier.load and
        // notifier.start at the end of onCreate run after it.
        NotificationHelper.init(this)

        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // Every prefs-backed data source below receives this same SharedPreferences instance, so
        // they all read and write one file.
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)

        val appInfoLocalDataSource = AppInfoLocalDataSource(prefs)

        val androidPermissionRemoteDataSource = AndroidPermissionRemoteDataSource(appInfoLocalDataSource)

        val androidSettingsLocalDataSource = AndroidSettingsLocalDataSource(prefs)

        val settingsLocalDataSource = SettingsLocalDataSource(androidSettingsLocalDataSource)

        val batteryLocalDataSource = BatteryLocalDataSource(prefs)

        val batteryRemoteDataSource = BatteryRemoteDataSource(prefs, batteryManager)

        val chargeLocalDataSource = ChargeLocalDataSource(prefs, batteryManager)

        val sessionLocalDataSource = SessionLocalDataSource(prefs)

        val batteryCpuAdapter = BatteryCpuAdapter(batteryRemoteDataSource)

        val batteryLevelAdapter = BatteryLevelAdapter(batteryLocalDataSource)

        val chargeAdapter = ChargeAdapter(chargeLocalDataSource)

        val sessionAdapter = SessionAdapter(sessionLocalDataSource)

        val platformTimeSource = PlatformTimeSource()

        val timeAdapter = TimeAdapter(platformTimeSource)

        val notifierLocalDataSource = NotifierLocalDataSource(prefs)

        val notifierAdapter = NotifierAdapter(notifierLocalDataSource)

        val widgetLocalDataSource = WidgetLocalDataSource()

        val widgetAdapter = WidgetAdapter(widgetLocalDataSource)

        permissionHelper = PermissionHelper(androidPermissionRemoteDataSource)

        settingsRepository = SettingsRepository(settingsLocalDataSource)

        // sessionManager is built before batteryRepository, ticker, chargeMonitor and
        // collectorController because each of them takes it as a constructor argument; moving this
        // block lower would not compile.
        sessionManager = SessionManager(
            batteryRepository = batteryCpuAdapter,
            settingsRepository = settingsRepository,
        )

        batteryRepository = BatteryRepository(
            batteryRepository = batteryLevelAdapter,
            sessionRepository = chargeAdapter,
            chargeMonitor = sessionManager,
        )

        ticker = SessionTimer(
            timeRepository = timeAdapter,
            sessionProgressiveRepository = sessionManager,
        )

        // chargeAdapter is also passed to batteryRepository above, so both objects go through the
        // same adapter instance.
        chargeMonitor = ChargeMonitor(
            sessionRepository = chargeAdapter,
            sessionProgressiveRepository = sessionManager,
        )

        cpuMeter = CpuMeter(sessionRepository = sessionAdapter)

        notifier = Notifier(notifierRepository = notifierAdapter)

        widgetUpdater = WidgetUpdater(widgetRepository = widgetAdapter)

        // Built last, since it needs notifier, widgetUpdater, chargeMonitor, settingsRepository
        // and sessionManager to exist already.
        collectorController = CollectorController(
            notifier = notifier,
            widgetUpdater = widgetUpdater,
            chargeMonitor = chargeMonitor,
            settingsRepository = settingsRepository,
            sessionProgressiveRepository = sessionManager,
        )

        // The load calls run only after every object above is constructed, in a fixed order:
        // session manager, battery repository, charge monitor, then notifier.
        sessionManager.load()

        batteryRepository.load()

        chargeMonitor.load()

        notifier.load()

        // Without the permission, refresh and handlePermission are skipped, but notifier.start
        // below still runs.
        if (permissionHelper.hasPermission(this)) {
            sessionManager.refresh(this)
            permissionHelper.handlePermission(this)
        }

        notifier.start(this)
    }

    companion object
}
