/*
 * Runs as a started, unbound foreground service that turns system broadcasts into updates of the
 * shared monitors owned by RootApplication. onCreate promotes the service to foreground, starts a
 * CollectorTicker and a ChargeWatcher, and then registers one CollectorReceiver. The intent
 * returned by that registration, and each later onStartCommand intent, go through handleIntent.
 * There, the charging flag read before and after a battery update decides whether charge and
 * discharge cycles start or stop, and screen events pause or resume ticks. Listener lambdas are
 * kept as fields so onDestroy can detach the same instances it attached.
 */
package com.midato.cpumeter.collector.presentation.services

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.midato.cpumeter.RootApplication

import entity.CollectorBatteryChargeResultEntity
import entity.CollectorTickerResultEntity

import monitor.BatteryRepository
import monitor.ChargeMonitor

import notification.NotificationHelper

import notificationfactory.CollectorNotificationFactory

import receiver.CollectorReceiver

import settings.SettingsRepository

import state.BatteryProgressCheck
import state.CollectorSettingsHelper

import util.AppUtils

import worker.ChargeWatcher
import worker.CollectorTicker

class CollectorService : Service() {

    /**
     * All three fields are null until onCreate starts them and are set back to null on teardown;
     * the start methods use null as their "not started yet" test.
     */
    private var ticker: CollectorTicker? = null

    private var screenReceiver: CollectorReceiver? = null

    private var chargeWatcher: ChargeWatcher? = null

    /**
     * Returning null means clients cannot bind; the service is only started and talks to other
     * code through broadcasts and RootApplication's objects.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        val rootApplication = application as RootApplication

        val batteryRepository = rootApplication.batteryRepository

        val chargeMonitor = rootApplication.chargeMonitor

        val cpuMeter = rootApplication.cpuMeter

        val settingsRepository = rootApplication.settingsRepository

        AppUtils.log("ON CREATE CollectorService")

        // isBatteryInProgress is read from CollectorSettingsHelper with this context, so a service
        // recreated while tracking is on marks the screen as on before any broadcast arrives.
        if (CollectorSettingsHelper.isBatteryInProgress(this)) {
            cpuMeter.onScreenOn()
        }

        // The normal notification is built from the current settings; if promotion fails on a
        // version where AppUtils.isAtLeastS() is true with
        // ForegroundServiceStartNotAllowedException, a fallback notification is tried, and any
        // other exception propagates out of onCreate.
        try {
            startForegroundCompat(
                notification = CollectorNotificationFactory.build(
                    applicationContext = this,
                    settings = settingsRepository.currentSettings()
                )
            )
        } catch (e: Exception) {
            if (AppUtils.isAtLeastS() && e is ForegroundServiceStartNotAllowedException) {
                startForegroundCompat(
                    notification = CollectorNotificationFactory.buildFallback(
                        applicationContext = this,
                    )
                )
            } else {
                throw e
            }
        }
        startTicker(
            batteryRepository = batteryRepository,
            chargeMonitor = chargeMonitor,
            settingsRepository = settingsRepository,
        )
        startChargeWatcher(
            chargeMonitor = chargeMonitor,
            settingsRepository = settingsRepository,
        )

        // Registered after the ticker and charge watcher exist, so the intent handled during
        // registration can already reach chargeWatcher and ticker instead of skipping their
        // null-safe calls.
        registerScreenReceiver()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(intent, flags, startId)
        handleIntent(intent)
        AppUtils.log("ON START COMMAND: ${intent?.action}")
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // start may carry a null intent, which handleIntent ignores because a null action matches
        // no branch.
        return START_STICKY
    }

    private fun handleIntent(intent: Intent?) {
        val rootApplication = application as RootApplication

        val sessionProgressiveRepository = rootApplication.sessionManager

        val batteryRepository = rootApplication.batteryRepository

        val chargeMonitor = rootApplication.chargeMonitor

        val cpuMeter = rootApplication.cpuMeter

        val collectorController = rootApplication.collectorController

        val settingsRepository = rootApplication.settingsRepository

        // Each branch reads the monitors from RootApplication on every call, so it always acts on
        // the single shared instances built there.
        when (intent?.action) {
            Intent.ACTION_BATTERY_CHANGED -> {
                // Read before update so the before and after values can be compared; for example
                // true before and false after marks the moment the charger was unplugged.
                val wasCharging = batteryRepository.currentBatteryCharge()
                    .isCharging()

                batteryRepository.update(intent = intent)

                val chargingState = batteryRepository.currentBatteryCharge()
                    .isCharging()

                val currentBatteryLevel = batteryRepository.currentBatteryCharge().batteryLevel()

                val activeChargeSessionId = batteryRepository.currentBatteryCharge().chargeSessionId()

                sessionProgressiveRepository.updateChargeSession(chargeSessionId = activeChargeSessionId)

                collectorController.updateBatteryState(
                    service = this,
                    chargingState = chargingState,
                    batteryChargeEntityDomain = batteryRepository.currentBatteryCharge()
                )

                // The isChargeInProgress checks make repeated battery broadcasts harmless: a
                // second charging broadcast does not start a new charge, and a second non-charging
                // one does not stop it twice.
                if (chargingState) {
                    chargeWatcher?.resumeWatching()

                    if (!chargeMonitor.isChargeInProgress()) {
                        collectorController.onChargingStarted(service = this)

                        chargeMonitor.startCharge(batteryLevel = currentBatteryLevel)
                    }
                } else {
                    chargeWatcher?.pauseWatching()

                    if (chargeMonitor.isChargeInProgress()) {
                        collectorController.onChargingStopped(service = this)

                        // The cycle id is read from chargeMonitor before stopCharge is called, and
                        // endChargeCycle runs before clearChargeCycle.
                        cpuMeter.endChargeCycle(chargeCycleId = chargeMonitor.chargeCycleId())

                        cpuMeter.clearChargeCycle()

                        chargeMonitor.stopCharge()
                    }
                }

                // A discharge cycle starts only on a charging-to-not-charging transition at or
                // above the configured minimum level; with a minimum of 20, unplugging at 80
                // starts one while unplugging at 15 does not.
                if (
                    wasCharging &&
                    !chargingState &&
                    currentBatteryLevel >= settingsRepository.currentSettings()
                        .minBatteryLevelToCount()
                ) {
                    cpuMeter.startDischargeCycle()

                    cpuMeter.resetDischargeCounters()
                }

                // Runs for every battery broadcast, whether or not a charge or discharge
                // transition happened.
                cpuMeter.updateBatteryLevel(batteryLevel = currentBatteryLevel)

                cpuMeter.saveBatteryState()
            }

            Intent.ACTION_SCREEN_ON -> {
                cpuMeter.onScreenOn()

                ticker?.resumeTicks()
            }

            Intent.ACTION_SCREEN_OFF -> {
                cpuMeter.onScreenOff()

                cpuMeter.startScreenOffTracking()

                cpuMeter.saveScreenState()

                // The check gets callbacks that resume or pause the ticker; the instance itself is
                // not stored.
                BatteryProgressCheck(
                    context = applicationContext,
                    onEnabled = {
                        ticker?.resumeTicks()
                    },
                    onDisabled = {
                        ticker?.pauseTicks()
                    },
                )
            }
        }
    }

    override fun onDestroy() {
        AppUtils.log("ON DESTROY CollectorService")

        val rootApplication = application as RootApplication

        val batteryRepository = rootApplication.batteryRepository

        val chargeMonitor = rootApplication.chargeMonitor

        // Teardown mirrors onCreate: ticker and watcher are stopped and their listeners removed,
        // then the receiver is unregistered and notifications are cleared before super.onDestroy.
        stopTicker(batteryRepository = batteryRepository)
        stopChargeWatcher(chargeMonitor = chargeMonitor)

        unregisterScreenReceiver()
        cancelNotifications()
        super.onDestroy()
    }

    /**
     * Held as a field so addTickListener and removeTickListener receive the same lambda object; a
     * new lambda at removal time would not equal the registered one.
     */
    private val tickerListener = { session: CollectorTickerResultEntity ->
        handleCollectorTick(session)
    }

    private fun startTicker(
        batteryRepository: BatteryRepository,
        chargeMonitor: ChargeMonitor,
        settingsRepository: SettingsRepository,
    ) {
        // Guards against a second start creating another ticker and registering the listener
        // twice.
        if (ticker != null) return

        batteryRepository.addTickListener(tickerListener)

        val isCharging = CollectorSettingsHelper.isBatteryInProgress(
            context = this,
        )

        // The ticker's initial batteryInProgress comes from CollectorSettingsHelper at start time,
        // not from the current charging state in batteryRepository.
        ticker = CollectorTicker(
            batteryInProgress = isCharging,
            settingsRepository = settingsRepository,
            batteryRepository = batteryRepository,
            chargeMonitor = chargeMonitor,
        )
        ticker?.start()
    }

    private fun stopTicker(batteryRepository: BatteryRepository) {
        batteryRepository.removeTickListener(tickerListener)

        ticker?.stopTicks()
        // Clearing the field lets a later startTicker pass its null guard and build a fresh
        // ticker.
        ticker = null
    }

    private val batteryListener = { entity: CollectorBatteryChargeResultEntity ->
        handleBatteryCharge(entity)
    }

    private fun startChargeWatcher(
        chargeMonitor: ChargeMonitor,
        settingsRepository: SettingsRepository,
    ) {
        // Same guard as startTicker: a running watcher is reused and the listener is not added
        // again.
        if (chargeWatcher != null) return

        chargeMonitor.addBatteryChargeListener(batteryListener)

        chargeWatcher = ChargeWatcher(
            chargeMonitor = chargeMonitor,
            settingsRepository = settingsRepository,
        )
        chargeWatcher?.start()
    }

    private fun stopChargeWatcher(chargeMonitor: ChargeMonitor) {
        chargeMonitor.removeBatteryChargeListener(batteryListener)

        chargeWatcher?.stopWatching()
        // Clearing the field lets a later startChargeWatcher build a new watcher.
        chargeWatcher = null
    }

    private fun handleCollectorTick(session: CollectorTickerResultEntity) {
        // Ticks arriving while tracking is switched off in CollectorSettingsHelper are dropped
        // here rather than in the ticker.
        if (!CollectorSettingsHelper.isBatteryInProgress(context = this)) return

        val rootApplication = application as RootApplication

        val collectorController = rootApplication.collectorController

        collectorController.onCollectorTick(service = this, session = session)
    }

    private fun handleBatteryCharge(entity: CollectorBatteryChargeResultEntity) {
        // Same gate as handleCollectorTick: charge updates reach the controller only while
        // tracking is on.
        if (!CollectorSettingsHelper.isBatteryInProgress(context = this)) return

        val rootApplication = application as RootApplication

        val collectorController = rootApplication.collectorController

        collectorController.onBatteryCharge(service = this, entity = entity)
    }

    private fun registerScreenReceiver() {
        // Returns early if a receiver is already registered, so the filter is never registered
        // twice and the initial intent is handled only once.
        if (screenReceiver != null) return

        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction("com.midato.cpumeter.collector.receiver.ACTION_STOP_SERVICE")
        filter.addAction("com.midato.cpumeter.collector.receiver.ACTION_STOP_BATTERY_NOTIFICATION")
        screenReceiver = CollectorReceiver()

        val intent = AppUtils.register(
            context = this,
            receiver = screenReceiver!!,
            filter = filter,
        )

        // The intent returned on registration is handled right away
        handleIntent(intent = intent)
    }

    private fun unregisterScreenReceiver() {
        // Only a registered receiver is unregistered, and the field is then cleared, so a repeated
        // call does nothing.
        screenReceiver?.also {
            unregisterReceiver(it)
            screenReceiver = null
        }
    }

    private fun cancelNotifications() {
        // Cancels the untagged notifications with ids 2 through 6; id 1, used for the foreground
        // notification in startForegroundCompat, is not in this list.
        NotificationHelper.cancelNotification(
            context = this,
            notificationId = 2,
            tag = null,
        )

        NotificationHelper.cancelNotification(
            context = this,
            notificationId = 3,
            tag = null,
        )

        NotificationHelper.cancelNotification(
            context = this,
            notificationId = 5,
            tag = null,
        )

        NotificationHelper.cancelNotification(
            context = this,
            notificationId = 4,
            tag = null,
        )

        NotificationHelper.cancelNotification(
            context = this,
            notificationId = 6,
            tag = null,
        )
    }

    private fun startForegroundCompat(notification: Notification) {
        // Both branches use notification id 1; when AppUtils.isUpsideDownCake() is false the
        // two-argument overload is used, so no service type is passed.
        if (AppUtils.isUpsideDownCake()) {
            // -1 requests every foreground service type declared in the manifest
            startForeground(
                1,
                notification,
                -1,
            )
        } else {
            startForeground(
                1,
                notification,
            )
        }
    }
}
