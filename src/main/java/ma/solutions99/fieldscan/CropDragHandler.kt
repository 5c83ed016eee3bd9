/*
 * Handles drags that move one of four crop corners. Corners live in a flat list of eight floats
 * holding x,y pairs, normally in 0..1, and map to screen as dx + x * iw and dy + y * ih. A drag
 * start picks the nearest corner and publishes its index in selected. Each drag step then moves
 * only that corner.
 */
package ma.solutions99.fieldscan

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

class CropDragHandler(
    private val dx: Float,
    private val iw: Float,
    private val dy: Float,
    private val ih: Float,
    private val corners: MutableState<List<Float>>,
    private val selected: MutableIntState
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Holds the chosen corner index from drag start through every later drag step of the same
        // gesture.
        var active = 0
        // A step divides the pixel delta by iw or ih; with iw 400, a 40 px move adds 0.1 to x,
        // clamped to 0..1. A fresh list replaces the old one so state observers see the change.
        detectDragGestures(
            onDragStart = { p ->
                // pick the corner closest to the touch point
                active = (0..3).minBy { i ->
                    val cx = dx + corners.value[i * 2] * iw
                    val cy = dy + corners.value[i * 2 + 1] * ih
                    hypot(p.x - cx, p.y - cy)
                }
                selected.intValue = active
            },
            onDrag = { change, drag ->
                change.consume()
                val updated = corners.value.toMutableList()
                updated[active * 2] = (updated[active * 2] + drag.x / iw).coerceIn(0f, 1f)
                updated[active * 2 + 1] = (updated[active * 2 + 1] + drag.y / ih).coerceIn(0f, 1f)
                corners.value = updated
            }
        )
    }
}
