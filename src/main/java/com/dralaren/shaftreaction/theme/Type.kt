package com.dralaren.shaftreaction.theme

import android.os.Build
import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import com.dralaren.shaftreaction.R

// Spoqa Han Sans Neo 단일 패밀리
val SpoqaHanSansNeo = FontFamily(
    Font(R.font.spoqa_han_sans_neo_regular, FontWeight.Normal),
    Font(R.font.spoqa_han_sans_neo_medium, FontWeight.Medium),
    Font(R.font.spoqa_han_sans_neo_bold, FontWeight.Bold),
)

// 한글 구문 경계 줄바꿈 — WordBreak.Phrase 는 API 33 이상에서만 켜고, 그 미만은 Paragraph 를 그대로 쓴다.
val KoreanLineBreak: LineBreak =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Phrase keeps Korean phrases whole at line ends instead of breaking between syllables.
        LineBreak.Paragraph.copy(wordBreak = LineBreak.WordBreak.Phrase)
    } else {
        // The value is fixed once, when this file's top-level properties first initialise, and
        // every HoeType style shares it.
        LineBreak.Paragraph
    }

/** Material3 Typography 슬롯을 Hoetool 스타일로 연결한다 */
val HoeTypography = Typography(
    headlineSmall = HoeType.h1,
    titleMedium = HoeType.s1,
    titleSmall = HoeType.s2,
    bodyLarge = HoeType.b1,
    bodyMedium = HoeType.b1,
    bodySmall = HoeType.b2,
    labelLarge = HoeType.btn2,
    labelMedium = HoeType.b2,
    labelSmall = HoeType.b2,
)
