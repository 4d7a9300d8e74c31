package com.welriro.wolfos.data.files

import android.webkit.MimeTypeMap

/**
 * One row of a directory listing. [modified] is the listing's raw "<date> <HH:MM>", and
 * [linkTarget] is set for symlinks whose target the long listing showed.
 */
data class FileEntry(
    val name: String,
    val path: String,
    val type: EntryType,
    val size: Long?,
    val modified: String?,
    val linkTarget: String?,
) {
    /** Directories and symlinks are opened by listing them. */
    val isNavigable: Boolean get() = type == EntryType.DIRECTORY || type == EntryType.SYMLINK
}

enum class EntryType { DIRECTORY, FILE, SYMLINK, OTHER }

enum class FileKind { IMAGE, VIDEO, AUDIO, TEXT, OTHER }

private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "3gp", "mov", "avi", "ts", "m4v")
private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "amr", "mid")
private val TEXT_EXTENSIONS = setOf(
    "txt", "log", "md", "json", "xml", "csv", "ini", "conf", "cfg", "prop", "properties",
    "sh", "rc", "html", "htm", "js", "css", "kt", "java", "yaml", "yml", "toml",
)

private val FileEntry.extension: String get() = name.substringAfterLast('.', "").lowercase()

/** What the viewer does with the file, by its name's extension. */
fun FileEntry.kind(): FileKind = when (extension) {
    in IMAGE_EXTENSIONS -> FileKind.IMAGE
    in VIDEO_EXTENSIONS -> FileKind.VIDEO
    in AUDIO_EXTENSIONS -> FileKind.AUDIO
    in TEXT_EXTENSIONS -> FileKind.TEXT
    else -> FileKind.OTHER
}

/** MIME type by extension, else a wildcard of the entry's kind. */
fun FileEntry.mimeType(): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: when (kind()) {
        FileKind.IMAGE -> "image/*"
        FileKind.VIDEO -> "video/*"
        FileKind.AUDIO -> "audio/*"
        FileKind.TEXT -> "text/plain"
        FileKind.OTHER -> "*/*"
    }
