/*
 * Deletes one favorite route on the server, then reloads the full favorites list, both on the IO
 * dispatcher and in that order so the new list reflects the deletion.
 */
package ru.landetra.passenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.landetra.passenger.data.ApiClient
import ru.landetra.passenger.data.ApiException
import ru.landetra.passenger.data.FavoriteRoute

/** Удаление избранного маршрута и перезагрузка списка избранного. */
internal suspend fun removeFavorite(
    api: ApiClient,
    favorite: FavoriteRoute,
    favorites: MutableState<List<FavoriteRoute>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { deleteFavoriteRoute(api, favorite) }
        // The list is replaced only when both calls succeed; otherwise the previous list stays on
        // screen.
        favorites.value = withContext(Dispatchers.IO) { loadFavorites(api) }
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "Связь пропала — данные обновятся автоматически, когда она вернётся"
    } finally {
        loading.value = false
    }
}

/*
 * Reloads the list of saved favorite routes from the API client.
 */
internal suspend fun refreshFavorites(api: ApiClient): List<FavoriteRoute> = api.favorites()
