package com.dralaren.shaftreaction.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.ui.app.SetupTab
import com.dralaren.shaftreaction.ui.app.ShaftViewModel
import com.dralaren.shaftreaction.ui.app.rememberBleAccess
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.Gap
import com.dralaren.shaftreaction.ui.components.Headline
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.UnderlineTabs

private const val TOGGLE_CONNECTION = "__toggle_connection__"

// Setup screen: headline with the finish button, the setup tab strip, and the selected tab's content.
@Composable
fun SetupScreen(viewModel: ShaftViewModel) {
    // One BLE access handler is shared with the devices tab, and its messages go to the notices
    // under "ble".
    val access = rememberBleAccess { message ->
        viewModel.notices.show(message, "ble", true)
    }
    ScreenColumn(viewModel) {
        Headline(
            "장치 설정",
            "기본 정보·베어링 구성 → 장치 연결·게이지 지정 → 설정완료",
        ) {
            // Connecting runs only through access.request, so the BLE permission step comes first;
            // the button is disabled while a session runs so it cannot be started twice.
            HoeButton(
                "설정완료",
                onClick = { access.request { viewModel.connectAndRun() } },
                kind = ButtonKind.FILL,
                height = 48.dp,
                enabled = !viewModel.sessionRunning(),
            )
        }
        Gap(12.dp)
        UnderlineTabs(
            tabs = SetupTab.entries,
            active = viewModel.setupTab,
            label = { it.label },
            onSelect = { viewModel.setupTab = it },
            number = { it.number },
        )
        Gap(12.dp)
        // Every SetupTab entry needs a branch here.
        when (viewModel.setupTab) {
            SetupTab.CONDITIONS -> SetupConditions(viewModel)
            SetupTab.DEVICES -> SetupDevices(viewModel, access)
        }
    }
}
