/*
 * Detects taps with an empty callback, so a tap on the modified element runs no action.
 */
package ma.solutions99.fieldscan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object AppTapHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
