package com.welriro.wolfos.data.engine

import java.util.Locale

/**
 * What a pack file's NAME says about it: the engine speed, either as a bare number or in
 * k-form (`1.5k`, `2k`), and whether it is an off-load recording, marked by one of the
 * [OFF_WORDS] as a whole word, not a substring.
 */
object PackFileName {
    /** Plausible engine speeds, in rpm. */
    private const val MIN_RPM = 300f
    private const val MAX_RPM = 22000f

    /**
     * "1.5k" gives 1500 and "900" gives 900; the k must follow the digits directly.
     */
    private val NUMBER = Regex("""(\d+(?:\.\d+)?)(k)?""")
    private val OFF_WORDS = listOf("off", "offload", "decel", "dec", "coast", "overrun", "lift")

    /**
     * The engine speed and on-load sense the file name declares; [idleRpm] for a name without
     * a speed that says `idle`, otherwise null.
     */
    fun parse(fileName: String, idleRpm: Float): Pair<Float, Boolean>? {
        // Only the stem is matched; lowercasing lets "Off" or "2K" match.
        val name = fileName.substringBeforeLast('.').lowercase(Locale.ROOT)
        // Only letters break a word, so "offset" stays on-load while "2k_off" counts as off.
        val on = OFF_WORDS.none { Regex("(^|[^a-z])${it}([^a-z]|$)").containsMatchIn(name) }
        // The first number in the plausible rpm range is the speed; a `k` suffix means thousands.
        val rpm = NUMBER.findAll(name).firstNotNullOfOrNull { m ->
            val n = m.groupValues[1].toFloatOrNull() ?: return@firstNotNullOfOrNull null
            (if (m.groupValues[2].isNotEmpty()) n * 1000f else n).takeIf { it in MIN_RPM..MAX_RPM }
        }
        // A speed in the name wins over "idle", which matches even inside longer words.
        val engineRpm = rpm ?: if ("idle" in name) idleRpm else return null
        return engineRpm to on
    }

    /** Whether the file name carries a known audio extension. */
    fun isAudio(fileName: String): Boolean
        = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in AUDIO_EXTENSIONS

    private val AUDIO_EXTENSIONS = setOf("wav", "ogg", "mp3", "m4a", "aac", "flac", "opus")
}
