/*
 * Foreground service that keeps instrument connections running in the background, driven by
 * CONNECT and STOP intents. The first permitted start promotes it to a connected-device foreground
 * service and resumes monitoring in the shared repository; later starts only pass addresses on to
 * connect. One collector of the repository state updates the notification with connected and
 * monitored counts and stops the service once nothing is monitored.
 */
package com.dralaren.shaftreaction.bluetooth

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dralaren.shaftreaction.MainActivity
import com.dralaren.shaftreaction.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class InstrumentMonitoringService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var repository: InstrumentRepository
    /**
     * Together with promoted, ensures promotion, resume and the state collector happen only once
     * per service instance.
     */
    private var observing = false
    private var promoted = false
    /**
     * Newest start id; the collector passes it to stopSelf so that stop covers every start
     * received so far.
     */
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        repository = InstrumentMonitoring.repository(this)
        // Creating a channel whose id already exists keeps the existing channel, so repeating this
        // on each onCreate is harmless.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "장비 측정 모니터링", NotificationManager.IMPORTANCE_LOW).apply {
                description = "백그라운드 장비 연결 및 측정 수신 상태"
            }
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (intent?.action == STOP) {
            repository.stopAll()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (!repository.hasConnectionPermission()) {
            repository.reportError("장비 연결 권한이 없어 모니터링을 중지했습니다. 앱에서 권한을 허용한 후 다시 연결하세요.")
            repository.stopAll()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A failed startForeground reports an error and stops the service; promoted stays false,
        // so the next start tries again.
        if (!promoted) {
            try {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION,
                    notification("장비 연결 준비 중"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
                )
                promoted = true
            } catch (_: SecurityException) {
                repository.reportError("장비 모니터링 서비스 권한을 확인하세요.")
                stopSelf(startId)
                return START_NOT_STICKY
            } catch (_: IllegalStateException) {
                repository.reportError("앱 화면에서 모니터링을 다시 시작하세요.")
                stopSelf(startId)
                return START_NOT_STICKY
            }
            // Resume runs only after promotion succeeds, so a refused start never resumes
            // monitoring.
            repository.resumeMonitoring()
        }
        if (intent?.action == CONNECT) {
            // A missing address extra is ignored; a START_STICKY restart arrives with a null
            // intent and only resumes.
            intent.getStringExtra(ADDRESS)?.let(repository::connect)
        }
        if (!observing) {
            observing = true
            scope.launch {
                // Counts READY, PROTOCOL_REQUIRED and UART_READY devices as connected;
                // distinctUntilChanged reposts the notification only when one of the two counts
                // changes.
                repository.state
                    .map { it.monitoredCount to it.devices.count { device -> device.state == ConnectionState.READY || device.state == ConnectionState.PROTOCOL_REQUIRED || device.state == ConnectionState.UART_READY } }
                    .distinctUntilChanged()
                    .collect { (monitored, connected) ->
                        if (monitored == 0) {
                            // Reaching zero monitored devices ends the service; the collector
                            // keeps running until onDestroy cancels the scope.
                            stopSelf(lastStartId)
                            return@collect
                        }
                        // Below Android 13 posting needs no runtime permission; without it on 13+
                        // the notification keeps its earlier text.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                        ) {
                            // Posting with the foreground notification's id replaces that
                            // notification's text.
                            getSystemService(NotificationManager::class.java)!!
                                .notify(NOTIFICATION, notification("연결됨 $connected / $monitored 대 · 장비별 수신 상태는 앱에서 확인"))
                        }
                    }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    private fun notification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop action sends STOP back to this service, which runs stopAll and stops itself.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, InstrumentMonitoringService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_monitoring)
            .setContentTitle("장비 연결 모니터링")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "모니터링 중지", stop)
            .build()
    }

    override fun onDestroy() {
        // The scope is cancelled first so that no late state emission calls stopSelf or notify
        // during teardown.
        scope.cancel()
        repository.suspendMonitoring()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val CONNECT = "com.dralaren.shaftreaction.CONNECT_INSTRUMENT"
        const val STOP = "com.dralaren.shaftreaction.STOP_MONITORING"
        const val ADDRESS = "address"
        private const val CHANNEL = "instrument_monitoring"
        private const val NOTIFICATION = 1001
    }
}
