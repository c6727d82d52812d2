/*
 * Tries a chain of ACTION_VIEW intents for one coordinate, each with FLAG_ACTIVITY_NEW_TASK so
 * that a non-Activity context can start it. Steps 1–3 first ask the package manager for a handler
 * and skip the step when none resolves, and the first step that starts ends the function.
 */
package ru.landetra.passenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Запускает внешнюю навигацию на телефоне, перебирая способы по порядку:
 *
 *   1) Яндекс.Навигатор (`yandexnavi://`) — построение маршрута до точки.
 *   2) Яндекс.Карты (`yandexmaps://`).
 *   3) Любое приложение, обрабатывающее `geo:`.
 *   4) Веб-Яндекс.Карты в браузере — последнее резервное решение.
 *
 * Возвращает true, если какой-то способ сработал.
 */
fun openExternalNavigation(context: Context, lat: Double, lng: Double): Boolean {
    // 1) Яндекс.Навигатор.
    runCatching {
        // Because runCatching is inline, the return inside it leaves the whole function. An
        // exception from parse or startActivity is swallowed, and control falls through to the
        // next step.
        val uri = Uri.parse("yandexnavi://build_route_on_map?lat_to=$lat&lon_to=$lng")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            context.startActivity(intent)
            return true
        }
    }
    // 2) Яндекс.Карты.
    runCatching {
        // Here longitude comes first: lat 55.75 and lng 37.62 give pt=37.62,55.75.
        val uri = Uri.parse("yandexmaps://maps.yandex.ru/?pt=$lng,$lat&z=16")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            context.startActivity(intent)
            return true
        }
    }
    // 3) Любое приложение, обрабатывающее geo:.
    runCatching {
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.resolveActivity(intent, 0) != null) {
            context.startActivity(intent)
            return true
        }
    }
    // 4) Веб-карта — резервное решение.
    val uri = Uri.parse("https://yandex.ru/maps/?pt=$lng,$lat&z=16&l=map")
    // The browser step has no resolve check, so a failing startActivity yields false.
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}
