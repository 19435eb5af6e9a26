/*
 * Process-wide entry point that lazily builds one InstrumentRepository and starts or stops the
 * monitoring service around it. A connect request checks permission first, and failures to start
 * the service become repository errors instead of exceptions.
 */
package com.dralaren.shaftreaction.bluetooth

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object InstrumentMonitoring {
    private var instance: InstrumentRepository? = null

    /**
     * The application context keeps the cached repository from holding on to an Activity.
     */
    fun repository(context: Context): InstrumentRepository =
        instance ?: InstrumentRepository(context.applicationContext).also { instance = it }

    fun connect(context: Context, address: String) {
        val repository = repository(context)
        if (!repository.hasConnectionPermission()) {
            repository.reportError("주변 기기 연결 권한을 허용한 후 다시 연결하세요.")
            return
        }
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, InstrumentMonitoringService::class.java)
                    .setAction(InstrumentMonitoringService.CONNECT)
                    .putExtra(InstrumentMonitoringService.ADDRESS, address)
            )
        } catch (_: SecurityException) {
            // IllegalStateException also covers the platform refusing a foreground service start
            // while the app is in the background.
            repository.reportError("백그라운드 측정 서비스를 시작할 권한이 없습니다. 앱 권한을 확인하세요.")
        } catch (_: IllegalStateException) {
            repository.reportError("앱 화면에서 장비 연결을 다시 시작하세요.")
        }
    }

    fun stop(context: Context) {
        repository(context).stopAll()
        context.stopService(Intent(context, InstrumentMonitoringService::class.java))
    }
}
