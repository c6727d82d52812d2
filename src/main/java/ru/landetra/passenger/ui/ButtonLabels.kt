/*
 * Fixed button captions in the labelLarge style, each a RowScope content lambda created once and
 * reused on every recomposition: "Позже" in taxiMuted for an update prompt, and the share targets
 * MAX, VK, Telegram and WhatsApp in taxiGreen. No screen of this app draws them at present.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ButtonLabels {

    object UpdatePrompt {
        /**
         * The RowScope receiver lets this lambda be passed straight into a row-based content slot,
         * such as a button's content.
         */
        internal val later: @Composable RowScope.() -> Unit = {
            Text(
                "Позже",
                color = taxiMuted,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }

    object ShareTargets {
        /**
         * The four lambdas here differ only in their label text.
         */
        internal val max: @Composable RowScope.() -> Unit = {
            Text(
                "MAX",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val vk: @Composable RowScope.() -> Unit = {
            Text(
                "VK",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val telegram: @Composable RowScope.() -> Unit = {
            Text(
                "Telegram",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val whatsApp: @Composable RowScope.() -> Unit = {
            Text(
                "WhatsApp",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
