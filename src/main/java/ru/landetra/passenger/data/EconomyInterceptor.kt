/*
 * OkHttp interceptor that, while economy mode is on, limits concurrent calls with a semaphore and
 * buffers each response body before releasing its permit. The permit is released in finally, so an
 * acquired slot is returned even on failure.
 */
package ru.landetra.passenger.data

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.Semaphore

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Экономный режим: пока [enabled] возвращает true, число одновременных запросов
 * ограничено разрешениями [permit], а тело ответа читается целиком до того,
 * как слот освобождается. При отключённом режиме перехватчик прозрачен.
 */
class EconomyInterceptor(
    private val enabled: () -> Boolean,
    private val permit: Semaphore,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read once so acquire and release agree even if the flag changes mid-call.
        val economy = enabled()
        if (economy) {
            try {
                permit.acquire()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before turning the wait into an IOException.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Ожидание сети прервано")
            }
        }
        try {
            if (chain.call().isCanceled()) throw IOException("Запрос отменён")
            val response = chain.proceed(chain.request())
            if (!economy) return response
            val body = response.body ?: return response
            // Читаем тело в буфер — освобождаем соединение до выхода из перехватчика.
            val bytes = response.use { body.bytes() }
            return response.newBuilder()
                .body(bytes.toResponseBody(body.contentType()))
                .build()
        } finally {
            if (economy) permit.release()
        }
    }
}
