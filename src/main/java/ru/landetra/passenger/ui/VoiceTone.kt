/*
 * Each tone pairs a pitch with a speech rate; every pitch is above 1.0 and every rate below.
 */
package ru.landetra.passenger.ui

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/** Vocal coloring for a spoken phrase: a pitch and speech-rate pair. */
enum class VoiceTone(val pitch: Float, val rate: Float) {
    WARM(1.12f, 0.94f),      // default
    CARING(1.14f, 0.90f),
    PLEASED(1.16f, 0.95f),
    CALM(1.08f, 0.97f),
}

/*
 * Chooses a Russian text-to-speech voice from the engine and applies it together with a tone's
 * pitch and rate. The result of pickVoice is meant to be passed to applyVoice. Both functions
 * swallow engine exceptions, and pickVoice returns null in that case.
 */

/**
 * Подбор голоса движка. Берем русский женский голос повыше качеством
 * (при равном качестве — не требующий сети, затем по имени); если женских нет — любой русский.
 */
fun pickVoice(engine: TextToSpeech?): Voice? = runCatching {
    val all = engine?.voices ?: return@runCatching null
    val ru = all.filter { it.locale.language.equals("ru", ignoreCase = true) }
    if (ru.isEmpty()) return@runCatching null
    val female = ru.filter { isFemaleVoice(it) }
    // Falls back to all Russian voices when the name heuristic finds no female voice.
    val pool = if (female.isNotEmpty()) female else ru
    pool.sortedWith(
        compareByDescending<Voice> { it.quality }
            .thenByDescending { !it.isNetworkConnectionRequired }
            .thenBy { it.name }
    ).firstOrNull()
}.getOrNull()

private fun isFemaleVoice(v: Voice): Boolean {
    val n = v.name.lowercase()
    // This is checked before "male" because "female" contains "male", so a name like "ru-female-1"
    // would otherwise be judged male.
    if ("female" in n) return true
    if ("male" in n) return false
    // Эвристика по имени голоса: "-f-" или "ruf" считаются женскими.
    return "-f-" in n || "ruf" in n
}

/** Применить тон: русская локаль + подобранный голос + pitch/rate. */
fun applyVoice(engine: TextToSpeech, tone: VoiceTone, voice: Voice?) {
    runCatching {
        engine.language = Locale("ru", "RU")
        // A null voice leaves whatever voice the engine chose for the locale.
        voice?.let { engine.voice = it }
        // pitch и скорость речи выбранного тона.
        engine.setPitch(tone.pitch)
        engine.setSpeechRate(tone.rate)
    }
}
