package com.dralaren.shaftreaction.ui.screens

import com.dralaren.shaftreaction.ui.app.HistoryView
import com.dralaren.shaftreaction.ui.app.ShaftViewModel

/**
 * RecordsPanel 의 히스토리 보기 변경 콜백.
 * ShaftViewModel.changeHistoryView 를 Function1<HistoryView, Unit> 함수 레퍼런스로 표현.
 */
internal class RecordsPanelHistoryViewRef(vm: ShaftViewModel) :
    Function1<HistoryView, Unit> by (vm::changeHistoryView)
