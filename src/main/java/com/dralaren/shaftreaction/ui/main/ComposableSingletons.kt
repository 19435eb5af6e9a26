package com.dralaren.shaftreaction.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.sin

import com.dralaren.shaftreaction.bluetooth.ConnectionState
import com.dralaren.shaftreaction.bluetooth.InstrumentDevice
import com.dralaren.shaftreaction.bluetooth.InstrumentState
import com.dralaren.shaftreaction.bluetooth.Measurement

/**
 * Each member is one lambda instance kept for the object's lifetime, so every caller passing it as
 * content gets the same reference on each recomposition.
 */
object `ComposableSingletons$MainScreenKt` {
    /**
     * The RowScope receiver lets this text go where a row-scoped content slot is expected. The
     * other RowScope members here have the same shape.
     */
    internal val `lambda$-243029477`: @Composable RowScope.() -> Unit = {
        Text(
            text = "전체 모니터링 중지",
        )
    }

    internal val `lambda$-298889678`: @Composable RowScope.() -> Unit = {
        Text(
            text = "블루투스 켜기",
        )
    }

    /**
     * This has no receiver, unlike the RowScope and LazyItemScope members, so it fits a plain
     * composable slot.
     */
    internal val `lambda$436022131`: @Composable () -> Unit = {
        Text(
            text = "장비 연결 권한",
        )
    }

    internal val `lambda$443631405`: @Composable RowScope.() -> Unit = {
        Text(
            text = "연결 해제",
        )
    }

    internal val `lambda$580431826`: @Composable () -> Unit = {
        Text(
            text = "장비 검색에 주변 기기와 정확한 위치 권한이 필요합니다. Android의 BLE 광고 누락을 피하기 위한 권한이며 위치 좌표를 조회하거나 저장하지 않습니다.",
        )
    }

    /**
     * No progress value is passed, so the bar runs in indeterminate mode and spans the full width.
     */
    internal val `lambda$-599454164`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$-703573480`: @Composable RowScope.() -> Unit = {
        Text(
            text = "취소",
        )
    }

    internal val `lambda$738050940`: @Composable RowScope.() -> Unit = {
        Text(
            text = "앱 권한 설정",
        )
    }

    internal val `lambda$910170540`: @Composable () -> Unit = {
        Text(
            text = "모델명 · 광고 이름 · Bluetooth 주소로 찾기",
        )
    }

    internal val `lambda$-992392870`: @Composable RowScope.() -> Unit = {
        Text(
            text = "계속",
        )
    }

    /**
     * All four paragraphs render inside one list item. The last two use bodySmall so they read as
     * secondary to the setup steps.
     */
    internal val `lambda$-1111577180`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "장비에서 BT를 켜고 SIMPLE 프로필로 설정하세요. 블루투스 표시가 깜박이면 검색 후 주소를 확인해 연결하세요. 검색 결과에는 다른 SYLVAC 모델도 포함될 수 있습니다.",
        )
        Text(
            text = "Ralston: B1 옵션과 Bluetooth 켜짐 상태를 확인하세요. 장비 라벨에 맞는 GP2M / GX2H / GZ2H 모델을 선택하세요. GP2M-00-B1은 연결 후 압력을 1초 간격으로 조회하며 psi로 표시합니다.",
        )
        Text(
            text = "SYLVAC 및 Ralston 후보만 표시합니다. LC20은 RalstonI 또는 LC20-GP-00-B1, LC-006446 같은 이름으로 나타날 수 있습니다. RalstonI나 일련번호만 보이면 장비 라벨을 확인하고 모델을 선택하세요.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = "SYLVAC은 백그라운드에서도 측정값을 수신합니다. 연결이 끊기면 자동 재연결하며, 직접 연결 해제한 장비는 재연결하지 않습니다.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$1305180202`: @Composable () -> Unit = {
        Text(
            text = "모니터링 알림",
        )
    }

    internal val `lambda$-1307068335`: @Composable RowScope.() -> Unit = {
        Text(
            text = "알림 허용",
        )
    }

    internal val `lambda$1370458511`: @Composable RowScope.() -> Unit = {
        Text(
            text = "나중에",
        )
    }

    internal val `lambda$1377483234`: @Composable RowScope.() -> Unit = {
        Text(
            text = "연결",
        )
    }

    internal val `lambda$-1651023671`: @Composable () -> Unit = {
        Text(
            text = "백그라운드 연결 상태를 확인하고 알림에서 모니터링을 중지할 수 있습니다. 알림을 허용하지 않아도 측정은 계속됩니다.",
        )
    }

    internal val `lambda$-1733278230`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "입력한 이름 또는 주소와 일치하는 장비가 없습니다.",
        )
    }

    // Preview sample: one ready device with a simulated waveform
    internal val `lambda$-1830584148`: @Composable () -> Unit = {
        val state = InstrumentState(
            standardDevices = listOf(InstrumentDevice(
                address = "00:11:22:33:44:55",
                name = "SYLVAC 01",
                rssi = -54,
                connectionState = ConnectionState.READY,
                measurements = List(30) {
                    // Each sample is 12.5 plus sin(index) scaled by 0.01, so positions stay
                    // between 12.49 and 12.51. For example, index 1 gives about 12.5084.
                    // Timestamps step by 1,000 from 0 to 29,000 across the 30 samples.
                    Measurement(
                        waveformPosition =
                            sin(it.toDouble()) * 0.01 + 12.5,
                        timestamp = it * 1_000L
                    )
                }
            )),
            connectedCount = 1
        )
        InstrumentContent(
            state = state
        )
    }

    internal val `lambda$-1926246248`: @Composable RowScope.() -> Unit = {
        Text(
            text = "서비스 정보 복사",
        )
    }

    internal val `lambda$-1947573433`: @Composable RowScope.() -> Unit = {
        Text(
            text = "블루투스 설정",
        )
    }

    internal val `lambda$-2142102367`: @Composable RowScope.() -> Unit = {
        Text(
            text = "수신 기록 복사",
        )
    }
}
