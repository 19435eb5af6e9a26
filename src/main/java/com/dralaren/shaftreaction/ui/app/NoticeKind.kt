package com.dralaren.shaftreaction.ui.app

/** 토스트/알림 로그의 표시 kind. */
enum class NoticeKind { OK, INFO, WARN, ERR }
