/*
 * Lays out the whole app: an app bar and a navigation rail around the screen that ShaftViewModel
 * currently names, with a fullscreen graph, a PDF preview, the notice popover, toasts and confirm
 * dialogs layered above it. All of this state comes from the one ShaftViewModel obtained here and
 * is passed down, and the bars, rail items and dialog buttons call back into it. Export requests
 * arrive as a flow from the view model and wait in a pending slot while a system save picker of
 * the matching MIME type is open. The picker's answer is then reported back through onExported.
 * The display is kept awake while this composable is shown.
 */
package com.dralaren.shaftreaction.ui.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoeDimens
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.charts.AnalysisPlot
import com.dralaren.shaftreaction.ui.charts.SagPlot
import com.dralaren.shaftreaction.ui.components.ButtonKind
import com.dralaren.shaftreaction.ui.components.HoeButton
import com.dralaren.shaftreaction.ui.components.HoeIcons
import com.dralaren.shaftreaction.ui.components.bottomLine
import com.dralaren.shaftreaction.ui.components.plainClick
import com.dralaren.shaftreaction.ui.screens.BearingSelectScreen
import com.dralaren.shaftreaction.ui.screens.CrankshaftScreen
import com.dralaren.shaftreaction.ui.screens.DataScreen
import com.dralaren.shaftreaction.ui.screens.MeasureScreen
import com.dralaren.shaftreaction.ui.screens.OverviewScreen
import com.dralaren.shaftreaction.ui.screens.PdfPreviewOverlay
import com.dralaren.shaftreaction.ui.screens.ReportScreen
import com.dralaren.shaftreaction.ui.screens.SagScreen
import com.dralaren.shaftreaction.ui.screens.SetupScreen

/**
 * MIME type for the XLSX save picker created below.
 */
internal const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** The app shell: app bar, navigation rail, the current screen and the overlays. */
@Composable
fun App(onOpenMonitor: () -> Unit = {}) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so every recomposition
    // gets the same ShaftViewModel and its state survives configuration changes.
    val viewModel: ShaftViewModel = viewModel()
    val context = LocalContext.current
    val view = LocalView.current
    // Holds the request whose picker is open. Null means no export is waiting, and a picker result
    // that arrives while it is null is dropped without reporting.
    val pending = remember { mutableStateOf<ExportRequest?>(null) }
    // Every picker answer goes through the request that opened it: the chosen Uri is written, a cancel is reported.
    val onPicked = { uri: android.net.Uri? ->
        pending.value?.let { req ->
            pending.value = null
            // Pending is cleared before reporting, so the same request is never reported twice. A
            // null uri, which is a cancel, reports false without calling exportOk.
            viewModel.onExported(req.fileName, uri != null && exportOk(context, uri, req))
        }
        Unit
    }
    // One launcher per file type, all sharing onPicked, so whichever picker returns, its answer is
    // matched to the single pending request.
    val pdf = rememberLauncherForActivityResult(CreateDocument("application/pdf"), onPicked)
    val zip = rememberLauncherForActivityResult(CreateDocument("application/zip"), onPicked)
    val xlsx = rememberLauncherForActivityResult(CreateDocument(XLSX), onPicked)
    // Keyed on viewModel, so collection starts once and is cancelled only when the instance
    // changes or App leaves the composition. The collector receives the three launchers and the
    // pending slot.
    LaunchedEffect(viewModel) { viewModel.exports.collect(ExportRequestCollector(pdf, zip, xlsx, pending)) }
    DisposableEffect(view) {
        // Keeps the screen on while App is composed. The disposal result comes from
        // ShaftAppOnDispose, and the effect reruns if the host view changes.
        view.keepScreenOn = true
        ShaftAppOnDispose(view)
    }

    // A Box, so the overlays declared after the Column draw above the screens; later children
    // paint on top.
    Box(Modifier.fillMaxSize().background(HoeColors.bgPage)) {
        Column(Modifier.fillMaxSize()) {
            AppBar(viewModel, onOpenMonitor)
            // weight(1f) gives the rail and the screen all the height left under the fixed-height
            // app bar.
            Row(Modifier.weight(1f)) {
                Rail(viewModel)
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Exactly one screen composable is shown, chosen by viewModel.screen. The rail
                    // passes entries to viewModel.navigate.
                    when (viewModel.screen) {
                        Screen.OVERVIEW -> OverviewScreen(viewModel)
                        Screen.SETUP -> SetupScreen(viewModel)
                        Screen.BEARING_SELECT -> BearingSelectScreen(viewModel)
                        Screen.MEASURE -> MeasureScreen(viewModel)
                        Screen.DATA -> DataScreen(viewModel)
                        Screen.REPORT -> ReportScreen(viewModel)
                        Screen.CRANKSHAFT -> CrankshaftScreen(viewModel)
                        Screen.SAG -> SagScreen(viewModel)
                    }
                }
            }
        }
        // Overlay order matters. The popover and toasts come later, so they stay above a
        // fullscreen graph or a PDF preview. AlertDialogs open in their own window above all of
        // these.
        viewModel.graphFullscreen?.let { kind -> Fullscreen(viewModel, kind) }
        viewModel.pdfPreview?.let { PdfPreviewOverlay(viewModel, it) }
        if (viewModel.notices.popoverOpen) NoticePopover(viewModel.notices)
        // Always composed and anchored at the bottom centre; with no toasts the column is empty.
        Toasts(viewModel.notices, Modifier.align(Alignment.BottomCenter))
        Dialogs(viewModel)
    }
}

/**
 * Single row: the current screen title, the monitor button that calls onOpenMonitor, and the
 * notices button that toggles the popover.
 */
@Composable
private fun AppBar(viewModel: ShaftViewModel, onOpenMonitor: () -> Unit) = Row(
    Modifier.fillMaxWidth().height(HoeDimens.AppBarHeight).background(HoeColors.bgPanel).bottomLine()
        .padding(start = HoeDimens.AppBarPaddingStart, end = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    // weight(1f) lets the title take the free width and pushes both buttons to the end.
    Text(viewModel.screen.fullLabel, Modifier.weight(1f), color = HoeColors.textHeading, style = HoeType.h1)
    HoeButton("계측기 모니터", onOpenMonitor, icon = HoeIcons.gauge)
    // A dot is appended to the label while there are unread notices.
    HoeButton(if (viewModel.notices.hasUnread) "알림 •" else "알림", viewModel.notices::togglePopover)
}

/**
 * One item per Screen entry in declaration order, so the rail order follows the enum order.
 */
@Composable
private fun Rail(viewModel: ShaftViewModel) = Column(
    Modifier.width(HoeDimens.RailWidth).fillMaxHeight().background(HoeColors.bgPanel).padding(vertical = 8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Screen.entries.forEach { item ->
        val active = item == viewModel.screen
        // Tapping any item, the active one included, calls navigate.
        Column(
            Modifier.width(HoeDimens.RailItemWidth).height(HoeDimens.RailItemHeight)
                .background(if (active) HoeColors.selected else HoeColors.bgPanel, HoeShapes.base)
                .plainClick { viewModel.navigate(item) },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The same tint colours both the icon and the short label, brand-coloured only for the
            // active item.
            val tint = if (active) HoeColors.brandText else HoeColors.textSecondary
            Icon(item.icon, null, Modifier.size(HoeDimens.RailIcon), tint = tint)
            Text(item.shortLabel, color = tint, style = HoeType.b2)
        }
    }
}

/**
 * Fills the whole app Box above the screens. Closing sets graphFullscreen to null, which removes
 * this overlay on the next composition.
 */
@Composable
private fun Fullscreen(viewModel: ShaftViewModel, kind: GraphKind) = Column(
    Modifier.fillMaxSize().background(HoeColors.bgPanel).padding(16.dp),
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (kind == GraphKind.SAG) "SAG" else "측정·분석", Modifier.weight(1f), color = HoeColors.textHeading, style = HoeType.s1)
        HoeButton("닫기", { viewModel.graphFullscreen = null })
    }
    Box(Modifier.weight(1f).fillMaxWidth()) {
        when (kind) {
            GraphKind.ANALYSIS -> AnalysisPlot(viewModel, Modifier.fillMaxSize())
            // The SAG plot is given sagResult() and sagZoom on each recomposition, while the
            // analysis plot reads the view model itself.
            GraphKind.SAG -> SagPlot(viewModel.sagResult(), viewModel.sagZoom, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun NoticePopover(notices: NoticeCenter) = Box(Modifier.fillMaxSize().padding(top = HoeDimens.AppBarHeight, end = 16.dp)) {
    // The panel is capped at 420dp tall; longer logs scroll inside the LazyColumn.
    Column(
        Modifier.align(Alignment.TopEnd).width(HoeDimens.ToastWidth).heightIn(max = 420.dp)
            .background(HoeColors.bgPanel, HoeShapes.base).border(1.dp, HoeColors.borderPanel, HoeShapes.base),
    ) {
        Row(Modifier.fillMaxWidth().bottomLine().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("알림", Modifier.weight(1f), color = HoeColors.textHeading, style = HoeType.s2)
            HoeButton("모두 지우기", notices::clearLog, kind = ButtonKind.TEXT)
        }
        // Read once, so the item count, the key mapper and the content-type mapper all index the
        // same list.
        val log = notices.log
        LazyColumn {
            // Keys are entry ids, so ids must be unique within the log or LazyColumn throws.
            // NoContentType gives every row null, so all rows share one content type.
            items(
                log.size,
                key = NoticeItemKey({ it.id }, log),
                contentType = NoticeItemContentType(NoContentType, log),
            ) { NoticeRow(log[it]) }
        }
    }
}

@Composable
private fun Toasts(notices: NoticeCenter, modifier: Modifier) = Column(
    modifier.width(HoeDimens.ToastWidth).padding(bottom = HoeDimens.ToastBottom),
    verticalArrangement = Arrangement.spacedBy(HoeDimens.ToastGap),
) {
    // Toasts stack in list order; tapping one passes it to dismiss.
    notices.toasts.forEach { toast ->
        Text(
            toast.message,
            Modifier.fillMaxWidth().background(HoeColors.textHeading, HoeShapes.base)
                .plainClick { notices.dismiss(toast) }.padding(horizontal = 16.dp, vertical = 12.dp),
            color = HoeColors.textInverse, style = HoeType.toast,
        )
    }
}

/**
 * Three independent dialogs, each shown while its view model field is set. Cancel or an outside
 * tap clears that field, while confirm only calls the view model method.
 */
@Composable
private fun Dialogs(viewModel: ShaftViewModel) {
    if (viewModel.newTestDialog) {
        Confirm("새 시험 시작", "현재 시험을 마치고 새 시험을 시작합니다.", viewModel::confirmNewTest) { viewModel.newTestDialog = false }
    }
    viewModel.resetDialog?.let { Confirm(it.title, it.description, viewModel::confirmDeleteCurrentTest) { viewModel.resetDialog = null } }
    viewModel.bearingSwitchDialog?.let { Confirm("베어링 전환", it, viewModel::confirmBearingSwitch) { viewModel.bearingSwitchDialog = null } }
}

/**
 * onDismiss serves both the cancel button and dismiss requests such as back or an outside tap.
 */
@Composable
private fun Confirm(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onConfirm) { Text("확인") } },
    dismissButton = { TextButton(onDismiss) { Text("취소") } },
    title = { Text(title, style = HoeType.s1) },
    text = { Text(text, style = HoeType.b1) },
)
