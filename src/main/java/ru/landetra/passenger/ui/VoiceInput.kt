/*
 * Connects a voice-input controller to Compose for spoken address entry. rememberVoiceInput keeps
 * one VoiceInputController per call site, sends recognized text to the latest callback and
 * releases the controller when it leaves composition. VoiceMicButton starts or stops listening and
 * asks for RECORD_AUDIO before starting if it is not yet granted. VoiceInputStatus shows partial
 * speech or a hint while listening, otherwise the last error, and clears that error after six
 * seconds.
 */
package ru.landetra.passenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
fun rememberVoiceInput(onResult: (String) -> Unit): VoiceInputController {
    val context = LocalContext.current
    // The controller is built once, so it reads onResult through this updated state and calls the
    // newest lambda instead of the one from the first composition.
    val currentOnResult by rememberUpdatedState(onResult)
    val controller = remember {
        VoiceInputController(context.applicationContext) { text -> currentOnResult(text) }
    }
    DisposableEffect(controller) {
        // Releasing on dispose ties the controller's lifetime to this composition.
        onDispose { controller.release() }
    }
    return controller
}

@Composable
fun VoiceMicButton(
    controller: VoiceInputController,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** When false, the icon ignores the global listening state. */
    showListening: Boolean = true,
    prompt: String = "Назовите адрес",
    onClick: () -> Unit = {},
) {
    val context = LocalContext.current
    val currentOnClick by rememberUpdatedState(onClick)
    // Several buttons can share one controller. With showListening false, this button stays idle
    // while listening, and its click starts recognition again instead of stopping it.
    val listeningHere = controller.isListening && showListening
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) controller.start(prompt) else controller.onPermissionDenied()
    }
    // The lambda is rebuilt when listeningHere changes, so the same tap stops or starts as needed.
    // onClick is read through currentOnClick, so it is not a key here.
    val onMicClick = remember(listeningHere, controller, context, prompt, launcher) {
        {
            if (listeningHere) {
                controller.stop()
            } else {
                // Runs only on the start path, before permission is checked; stopping does not
                // call it.
                currentOnClick()
                if (hasMicrophonePermission(context)) {
                    controller.start(prompt)
                } else {
                    // Asks for the permission; the launcher result starts recognition if granted
                    // and otherwise reports the denial to the controller.
                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }
    IconButton(
        onClick = onMicClick,
        enabled = enabled,
        modifier = modifier.size(touchTargetMin),
    ) {
        Icon(
            imageVector = if (listeningHere) Icons.Filled.Mic else Icons.Filled.MicNone,
            contentDescription = when {
                listeningHere -> "Остановить запись"
                // Another button of this controller is listening, so tapping here moves voice
                // input to this field.
                controller.isListening -> "Назвать в это поле голосом"
                else -> "Назвать голосом"
            },
            tint = if (listeningHere) taxiGreen else taxiMuted,
        )
    }
}

fun hasMicrophonePermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/** Live status line while the recognizer is listening plus any last error. */
@Composable
fun VoiceInputStatus(
    controller: VoiceInputController,
    visible: Boolean,
    hint: String = "Говорите — слушаем адрес…",
) {
    if (!visible) return
    val error = controller.errorMessage
    // Keyed on the error, so a new error restarts the six-second timer. Leaving composition
    // cancels it, and the error then stays.
    LaunchedEffect(error) {
        if (error != null) {
            delay(6000)
            controller.dismissError()
        }
    }

    // While listening this yields the partial text or the hint. Otherwise it yields the error, and
    // a null error returns with nothing drawn.
    val text = when {
        controller.isListening -> {
            val partial = controller.partialText.takeIf { it.isNotBlank() }
            partial?.let { "Слышим: «$it»" } ?: hint
        }
        else -> error
    } ?: return

    Spacer(Modifier.height(6.dp))
    Text(
        text = text,
        color = if (controller.isListening) taxiGreen else taxiDanger,
        style = MaterialTheme.typography.bodyMedium,
    )
}
