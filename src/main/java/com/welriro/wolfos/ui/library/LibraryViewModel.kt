package com.welriro.wolfos.ui.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppActionResult
import com.welriro.wolfos.core.model.InstallOutcome
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.library.LibraryResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Gestiona el catálogo de apps de la biblioteca Wolf. */
class LibraryViewModel(
    private val context: Context,
    private val library: LibraryRepository,
    private val installedApps: InstalledAppsRepository,
    private val appActions: AppActionsRepository,
) : ViewModel() {

    /** Estado de la pantalla del catálogo. */
    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    /**
     * La descarga + instalación en marcha por app. Se guarda el `Job` para poder pausarla o
     * cancelarla.
     */
    private val downloads = mutableMapOf<String, Job>()

    /** Cursor de la siguiente página, o null si no hay más. */
    private var nextCursor: String? = null

    /** Carga en curso del catálogo, para que la paginación no compita con un refresh. */
    private var reading: Job? = null

    /** Carga del conteo de apps, cancelable al relanzar una nueva. */
    private var counting: Job? = null

    /** Mensajes pasajeros (resultados de instalar/desinstalar) para un Snackbar. */
    private val _messages = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = _messages.asStateFlow()

    init {
        refresh()

        // Refresca el estado "Instalado / versión" al cambiar las apps instaladas, sin volver a pedir el catálogo.
        viewModelScope.launch {
            installedApps.apps.collect { installed ->
                if (installed == null) return@collect
                val versions = installed.associate { it.packageName to it.versionName }
                _uiState.update { state ->
                    state.copy(apps = state.apps.map { entry ->
                        entry.copy(installedVersion = versions[entry.app.packageName])
                    })
                }
            }
        }
    }

    /** Recarga la primera página del catálogo y el conteo en paralelo. */
    fun refresh() {
        reading?.cancel()
        // Clearing the cursor makes loadMore a no-op until the first page returns a new one.
        nextCursor = null
        reading = viewModelScope.launch { read(cursor = null) }

        counting?.cancel()
        // The count loads on its own job, so a slow count does not hold back the first page, and a
        // new refresh replaces an old count.
        counting = viewModelScope.launch {
            val total = library.appCount()
            _uiState.update { it.copy(count = total) }
        }
    }

    /** Pide la página siguiente si hay una y no está ya en vuelo. */
    fun loadMore() {
        val cursor = nextCursor ?: return
        // A refresh cancels and replaces reading, so an older page load never overrides it.
        // loadMore only waits for its turn.
        if (reading?.isActive == true) return
        reading = viewModelScope.launch { read(cursor) }
    }

    /**
     * Lee una página del backend y la cose al catálogo sin duplicar ninguna tarjeta. Sin cursor
     * se lee la primera página y se reemplaza la lista.
     */
    private suspend fun read(cursor: String?) {
        val isFirstPage = cursor == null
        // No borramos las apps ya cargadas mientras se busca la página 1.
        _uiState.update { state ->
            if (isFirstPage) state.copy(loading = true, error = null, loadingMore = false)
            else state.copy(error = null, loadingMore = true)
        }

        when (val result = library.apps(cursor)) {
            LibraryResult.NotConfigured -> _uiState.update {
                it.copy(loading = false, apps = emptyList(), loadingMore = false, hasMore = false, configured = false)
            }
            is LibraryResult.Error -> _uiState.update {
                // Loaded apps and nextCursor stay as they were, so a failed loadMore can be
                // retried with the same cursor.
                it.copy(loading = false, error = result.reason, loadingMore = false)
            }
            is LibraryResult.Success -> {
                nextCursor = result.nextCursor
                // Snapshot of installed versions at read time. While the installed list is still
                // null every card gets no version, and the collector in init fills them in later.
                val versions = installedApps.apps.value?.associate { it.packageName to it.versionName }.orEmpty()
                val incoming = result.apps.map { LibraryEntry(it, installedVersion = versions[it.packageName]) }
                _uiState.update { state ->
                    val base = if (isFirstPage) emptyList() else state.apps
                    // Salta cualquier tarjeta ya presente en la lista para no duplicarla.
                    val accountedFor = base.mapTo(mutableSetOf()) { it.app.id }
                    // Rows that are downloading, paused or installing keep that state across a
                    // refresh.
                    val busyById = state.apps.associate { it.app.id to it.busy }
                    // add returns false for an id already in the set, so this drops cards already
                    // in the list and also repeats within the same page. With base ids {a, b} and
                    // incoming [b, c, c], unseen is [c].
                    val unseen = incoming.filter { accountedFor.add(it.app.id) }
                        .map { it.copy(busy = busyById[it.app.id]) }
                    state.copy(
                        loading = false,
                        loadingMore = false,
                        apps = base + unseen,
                        hasMore = result.nextCursor != null,
                        configured = true,
                        error = null,
                    )
                }
            }
        }
    }

    /**
     * Instala una app de la biblioteca: descarga el binario, lo verifica contra su SHA-256 y
     * lo instala.
     *
     * @param id Identificador de la app a instalar.
     */
    fun install(id: String) {
        val entry = _uiState.value.apps.firstOrNull { it.app.id == id } ?: return
        // Ignora toques mientras ya se descarga o se instala; las filas pausadas sí pueden reanudarse.
        if (entry.busy != null && !entry.busy.paused) return

        val running = downloads[id]
        // pauseInstall and cancelInstall remove the job from the map, so only a live download
        // blocks a new one here.
        if (running != null && running.isActive) return

        // Al reanudar, la carga empieza en la última posición pintada y la descarga continúa desde su archivo guardado.
        val resuming = entry.busy?.paused == true
        // For example, a download paused at 0.4 reappears at 0.4 instead of jumping back to 0.
        val resumedAt = entry.busy?.progress ?: 0f
        downloads[id] = viewModelScope.launch {
            setBusy(id, LibraryBusy(downloading = true, progress = resumedAt))

            // Descarga el binario informando de su progreso.
            val file = library.download(
                id = entry.app.id,
                url = entry.app.apkUrl,
                expectedSize = entry.app.sizeBytes,
                extension = "apk",
                expectedSha256 = entry.app.sha256,
                resume = resuming,
                onProgress = { fraction -> reportProgress(id, fraction) },
            )
            // The map holds only live downloads. The install phase below is guarded by the busy
            // row instead.
            downloads.remove(id)

            // Una pausa/cancelación cancela este Job antes de llegar aquí: solo queda borrar el estado sobreviviente en fracasos genuinos.
            if (file == null) {
                setBusy(id, null)
                _messages.value = context.getString(R.string.library_download_failed, entry.app.name)
                return@launch
            }

            // downloading = false marks the installing phase. pauseInstall and cancelInstall
            // return early while it lasts.
            setBusy(id, LibraryBusy(downloading = false, progress = 1f))
            val result = appActions.installApk(
                Uri.fromFile(file),
                null,
                onProgress = {},
                onInstalling = {},
            )
            // The downloaded file is deleted whatever the install outcome, so a failed install
            // starts the next attempt with a fresh download.
            file.delete()
            setBusy(id, null)

            _messages.value = when (result) {
                is InstallOutcome.Installed ->
                    context.getString(R.string.library_installed, entry.app.name)
                InstallOutcome.NotAnApk ->
                    context.getString(R.string.install_not_apk, entry.app.name)
                InstallOutcome.NoPrivilege ->
                    context.getString(R.string.install_no_privilege)
                is InstallOutcome.Failed ->
                    result.detail ?: context.getString(R.string.library_install_failed, entry.app.name)
            }
        }
    }

    /**
     * Desinstala del sistema la app de la biblioteca vía [AppActionsRepository]. Si se completa,
     * se refresca el catálogo instalado.
     *
     * @param id Identificador de la app a desinstalar.
     */
    fun uninstall(id: String) {
        val entry = _uiState.value.apps.firstOrNull { it.app.id == id } ?: return
        // Paused rows count as busy too, so an app with a pending download cannot be uninstalled.
        if (entry.busy != null) return
        val packageName = entry.app.packageName ?: return
        // Se localiza la app en el catálogo instalado para poder desinstalarla.
        val installed = installedApps.apps.value?.firstOrNull { it.packageName == packageName } ?: return

        viewModelScope.launch {
            val result = appActions.uninstall(installed)
            _messages.value = when (result) {
                is AppActionResult.Done -> {
                    // Refresca el catálogo instalado al momento para que la fila refleje la desinstalación.
                    installedApps.refresh()
                    context.getString(R.string.uninstall_done, installed.label)
                }
                AppActionResult.Delegated -> context.getString(R.string.uninstall_delegated, installed.label)
                is AppActionResult.Failed ->
                    if (installed.isSystem) context.getString(R.string.uninstall_system_failed, installed.label)
                    else context.getString(R.string.uninstall_failed, installed.label)
            }
        }
    }

    /**
     * Abre una app ya instalada desde la biblioteca. El botón "Abrir" de su tarjeta llama aquí.
     *
     * @param id Identificador de la app a abrir.
     */
    fun open(id: String) {
        val entry = _uiState.value.apps.firstOrNull { it.app.id == id } ?: return
        val packageName = entry.app.packageName ?: return
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        // The context is the Application, and starting an activity from outside an activity needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed launch, such as no matching activity, is swallowed and nothing is shown.
        runCatching { context.startActivity(intent) }
    }

    /** Borra el mensaje ya mostrado en el Snackbar para que otro pueda aparecer. */
    fun messageShown() {
        // StateFlow drops a value equal to the current one, so the same message twice in a row
        // would not show again without this reset.
        _messages.value = null
    }

    /**
     * Pausa una instalación en vuelo: CONSERVA el archivo parcial del disco y marca la fila como
     * reanudable, para que el botón se vuelva "Reanudar" y continúe desde lo descargado.
     *
     * @param id Identificador de la app cuya instalación se pausa.
     */
    fun pauseInstall(id: String) {
        val entry = _uiState.value.apps.firstOrNull { it.app.id == id } ?: return
        val busy = entry.busy ?: return
        if (!busy.downloading || busy.paused) return
        downloads.remove(id)?.cancel()               // mata la descarga; el archivo parcial queda
        setBusy(id, busy.copy(paused = true))        // el botón Reanudar retoma desde aquí
    }

    /**
     * Cancela una descarga en vuelo: la detiene y BORRA el archivo parcial. La fila vuelve a su
     * estado inactivo, así se puede volver a pedir la descarga.
     *
     * @param id Identificador de la app cuya instalación se cancela.
     */
    fun cancelInstall(id: String) {
        val entry = _uiState.value.apps.firstOrNull { it.app.id == id } ?: return
        val busy = entry.busy ?: return
        // Cancelling here would not stop the running install, so the row is left alone.
        if (!busy.downloading) return    // solo el estado de descarga; la instalación (Instalando) se queda
        downloads.remove(id)?.cancel()   // stop transfer (must precede the partial delete)
        setBusy(id, null)
        viewModelScope.launch { library.discardDownload(entry.app.id, "apk") }
    }

    /** Pone o quita el estado ocupado (descargando / instalando) de una app. */
    private fun setBusy(id: String, busy: LibraryBusy?) {
        _uiState.update { state ->
            state.copy(apps = state.apps.map { if (it.app.id == id) it.copy(busy = busy) else it })
        }
    }

    /** Actualiza el progreso de la descarga en curso. */
    private fun reportProgress(id: String, fraction: Float) {
        // Rows whose busy is already null are also left alone, so a late callback after a cancel
        // cannot bring the progress bar back.
        _uiState.update { state ->
            state.copy(apps = state.apps.map { entry ->
                val busy = entry.busy
                // Ignora callbacks de progreso rezagados que hayan llegado tras pausar.
                if (entry.app.id == id && busy != null && !busy.paused) {
                    entry.copy(busy = busy.copy(progress = fraction))
                } else entry
            })
        }
    }

    /** Fábrica que crea [LibraryViewModel] con el contenedor de servicios de la app. */
    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This cast throws if the application class is not AppLauncherApplication.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as AppLauncherApplication
                val container = application.container
                LibraryViewModel(
                    context = application,
                    library = container.libraryRepository,
                    installedApps = container.installedAppsRepository,
                    appActions = container.appActionsRepository,
                )
            }
        }
    }
}
