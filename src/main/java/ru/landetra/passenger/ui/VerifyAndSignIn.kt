/*
 * Confirms the one-time code on the IO dispatcher and reports through the caller's callbacks:
 * onSignedIn on success, setError on failure, and setLoading(false) in every case.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException

internal suspend fun verifyAndSignIn(
    api: ApiClient,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    nameState: MutableState<String>,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    onSignedIn: () -> Unit,
) {
    try {
        val normalized = normalizePhone(phoneState.value)
        val displayName = nameState.value.trim()
        withContext(Dispatchers.IO) { api.verifyOtp(normalized, codeState.value, displayName) }
        onSignedIn()
    } catch (e: ApiException) {
        setError(e.message)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure, such as a dropped connection, gets a generic retry message.
        setError("Связь прерывается — нажмите кнопку ещё раз")
    } finally {
        setLoading(false)
    }
}
