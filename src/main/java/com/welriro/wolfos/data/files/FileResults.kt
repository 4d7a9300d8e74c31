package com.welriro.wolfos.data.files

import java.io.File

/** Outcome of [FilesRepository.list]. */
sealed interface ListingResult {
    data class Success(val entries: List<FileEntry>) : ListingResult
    data class Error(val message: String) : ListingResult
    data object NotConnected : ListingResult
}

/** Outcome of [FilesRepository.preview]. */
sealed interface PreviewResult {
    data class Text(val text: String, val truncated: Boolean) : PreviewResult
    data object Binary : PreviewResult
    data class Error(val message: String) : PreviewResult
    data object NotConnected : PreviewResult
}

/** Outcome of [FilesRepository.stage]. */
sealed interface StageResult {
    data class Ready(val file: File) : StageResult
    data class TooLarge(val size: Long) : StageResult
    data class Error(val message: String) : StageResult
    data object NotConnected : StageResult
}
