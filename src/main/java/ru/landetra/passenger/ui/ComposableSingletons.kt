/*
 * Holds fixed composable lambdas that each draw one text label in the labelLarge style, shaped for
 * a RowScope content slot. Being stored in object fields, each lambda is created once and the same
 * instance is reused on every recomposition. One label uses taxiMuted; the four grouped under
 * ShareAppScreenKt use taxiGreen.
 */
package ru.landetra.passenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {

    object UpdateDialogsKt {
        /**
         * The RowScope receiver lets this lambda be passed straight into a row-based content slot,
         * such as a button's content.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            Text(
                "Позже",
                color = taxiMuted,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }

    object ShareAppScreenKt {
        /**
         * The four lambdas here differ only in their label text.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = {
            Text(
                "MAX",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val lambda_2: @Composable RowScope.() -> Unit = {
            Text(
                "VK",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val lambda_3: @Composable RowScope.() -> Unit = {
            Text(
                "Telegram",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }

        internal val lambda_4: @Composable RowScope.() -> Unit = {
            Text(
                "WhatsApp",
                color = taxiGreen,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
