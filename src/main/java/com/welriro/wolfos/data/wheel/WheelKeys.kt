package com.welriro.wolfos.data.wheel

// Key codes treated as wheel "next" / "previous", each with its optional KEY_* label.
val NEXT_KEYS = listOf(
    WheelKey(270),
    WheelKey(163, "KEY_NEXTSONG"), WheelKey(208, "KEY_FASTFORWARD"), WheelKey(407, "KEY_NEXT"),
)

val PREVIOUS_KEYS = listOf(
    WheelKey(268),
    WheelKey(165, "KEY_PREVIOUSSONG"), WheelKey(168, "KEY_REWIND"), WheelKey(412, "KEY_PREVIOUS"),
)

val FEED_PACKAGES = listOf(
    "com.zhiliaoapp.musically",
    "com.zhiliaoapp.musically.go", "com.ss.android.ugc.trill", "com.ss.android.ugc.aweme",
    "com.ss.android.ugc.aweme.lite",
)

private const val TOUCH_AXIS = "ABS_MT_POSITION_X"
private val DEVICE_LINE = Regex("""^add device \d+: (\S+)""")
private val NAME_LINE = Regex("""^\s*name:\s*"(.*)"""")
private val SECTION_LINE = Regex("""^\s+([A-Z]+)\s*\(\d{4}\):""")
private val PROPS_LINE = Regex("""^\s+input props:""")
/**
 * Matches both symbolic labels (KEY_*, BTN_*) and bare four-digit lowercase hex codes, so labelled
 * and numeric listings both yield tokens; 163 would appear as 00a3.
 */
private val KEY_TOKEN = Regex("""\b(?:KEY|BTN)_[A-Z0-9_]+\b|\b[0-9a-f]{4}\b""")

// Parses an input-device listing into devices with their name, KEY section tokens and
// whether they report a multi-touch axis.
fun parseKeyDevices(output: String): List<KeyDevice> {
    val devices = mutableListOf<KeyDevice>()
    var path: String? = null
    var name = ""
    var keys = mutableSetOf<String>()
    var touch = false
    var keySection = false

    fun flush() {
        // A device is only emitted once a header has set path, so text before the first header
        // never produces one.
        path?.let { devices += KeyDevice(it, name, keys, touch) }
    }

    for (line in output.lineSequence()) {
        val header = DEVICE_LINE.find(line)?.groupValues?.get(1)
        if (header != null) {
            flush()
            // A new set rather than clearing the old one, so the set already handed to the flushed
            // device is not touched again here.
            path = header; name = ""; keys = mutableSetOf(); touch = false; keySection = false
            continue
        }
        if (path == null) continue
        NAME_LINE.find(line)?.let { name = it.groupValues[1] }
        // The axis name may appear anywhere in the device's block to mark it as touch.
        if (TOUCH_AXIS in line) touch = true
        val section = SECTION_LINE.find(line)
        if (section != null) {
            // Any other section (ABS, REL, ...) ends key collection until the next KEY section
            // line.
            keySection = section.groupValues[1] == "KEY"
            // Keys may sit on the section line itself ("KEY (0001): KEY_BACK KEY_SEARCH").
            if (keySection) keys += tokensIn(line.substring(section.range.last + 1))
        } else if (line.isBlank() || PROPS_LINE.containsMatchIn(line)) {
            keySection = false
        } else if (keySection) {
            keys += tokensIn(line)
        }
    }
    // The last device has no header after it, so it is flushed here; empty input gives an empty
    // list.
    flush()
    return devices
}

private fun tokensIn(line: String): List<String> = KEY_TOKEN.findAll(line).map { it.value }.toList()

// Paths of non-touch key devices reporting a wheel key; if none do, all non-touch key devices.
fun wheelKeyNodes(devices: List<KeyDevice>): List<String> {
    val wheelTokens = (NEXT_KEYS + PREVIOUS_KEYS).flatMap { it.tokens }.toSet()
    // Devices with no key tokens are dropped, so even the fallback never returns them.
    val candidates = devices.filter { !it.touch && it.keys.isNotEmpty() }
    val different = candidates.filter { dev -> dev.keys.any { it in wheelTokens } }
    return (different.ifEmpty { candidates }).map { it.path }
}
