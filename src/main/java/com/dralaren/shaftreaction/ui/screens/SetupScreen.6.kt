package com.dralaren.shaftreaction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralaren.shaftreaction.theme.HoeColors
import com.dralaren.shaftreaction.theme.HoePalette
import com.dralaren.shaftreaction.theme.HoeShapes
import com.dralaren.shaftreaction.theme.HoeType
import com.dralaren.shaftreaction.ui.app.Bearing

// Lays out the bearing nodes between the AFT and FWD ends of the shaft,
// inside a bordered panel.
@Composable
fun ShaftLayout(
    bearings: List<Bearing>,
    nodeHeight: Dp,
    node: @Composable (Bearing, slotWidth: Dp) -> Unit,
) {
    // Clipping before background keeps the fill inside the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(HoeShapes.base)
            .background(HoeColors.bgSubtle)
            .border(1.dp, HoeColors.borderPanel, HoeShapes.base)
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("AFT · 선미측", color = HoeColors.textTertiary, style = HoeType.b2)
            Text("FWD · 기관측", color = HoeColors.textTertiary, style = HoeType.b2)
        }
        // The bar is composed before the Row, so it is drawn underneath the bearing nodes and
        // shaft ends; maxWidth from this box sets each slot's width.
        BoxWithConstraints(
            Modifier.fillMaxWidth().heightIn(min = 64.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(HoePalette.Gray30),
            )
            // Width left for each bearing slot after both shaft ends and the gaps
            val available = (maxWidth - 52.dp * 2 - 12.dp * (bearings.size + 1))
                .div(bearings.size.coerceAtLeast(1))
                .coerceAtMost(150.dp)
            // Each node gets available as its slot width. For example, at 600 dp wide with 3
            // bearings: 600 − 104 − 48 = 448, and 448 / 3 ≈ 149 dp, just under the 150 dp cap.
            // With no bearings the divisor is held at 1.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                ShaftEnd("AFT")
                aftToForward(bearings).forEach { bearing ->
                    key(bearing.id) { node(bearing, available) }
                }
                ShaftEnd("FWD")
            }
        }
    }
}
