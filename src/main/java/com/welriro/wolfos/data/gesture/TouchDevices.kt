package com.welriro.wolfos.data.gesture

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind

// `getevent -p` emits, per device:
//
//   add device 5: /dev/input/event3
//     name:     "syna-gen11-prod"
//     events:
//       ABS (0003): ABS_MT_POSITION_X  : value 0, min 0, max 2099, ...
private val DEVICE_LINE = Regex("""^add device \d+: (\S+)""")
private val NAME_LINE = Regex("""^\s*name:\s*"(.*)"""")
private val X_MAX_LINE = Regex("""ABS_MT_POSITION_X.*\bmax (\d+)""")

/**
 * Parses `getevent -p` output into the devices that report an ABS_MT_POSITION_X range.
 * IO-free.
 */
fun parseTouchDevices(output: String): List<TouchDevice> {
    val devices = mutableListOf<TouchDevice>()
    // Stays null until an "add device" line appears, so an X range before any device is ignored.
    var path: String? = null
    var name = ""
    for (line in output.lineSequence()) {
        DEVICE_LINE.find(line)?.let {
            path = it.groupValues[1]
            name = ""
        }
        NAME_LINE.find(line)?.let { name = it.groupValues[1] }
        // Only the first X range after a device line counts, because path is cleared once it is
        // used.
        X_MAX_LINE.find(line)?.groupValues?.get(1)?.toIntOrNull()?.let { xMax ->
            devices += TouchDevice(path ?: return@let, name, xMax)
            path = null
        }
    }
    return devices
}

/**
 * Which device drives which screen: maps each device path to the id of the touch-glass display
 * whose width equals the device's X maximum or that maximum plus one. Each device is used at
 * most once; displays without a known width are skipped.
 */
fun mapTouchDevices(devices: List<TouchDevice>, displays: List<CarDisplay>): Map<String, Int> {
    val result = LinkedHashMap<String, Int>()
    val used = LinkedHashSet<String>()
    // A width of 0 means unknown, and the driver cluster has no glass, so both are left out.
    for (display in displays.filter { it.widthPx > 0 && hasGlass(it) }) {
        val match =
            devices.firstOrNull { it.path !in used && (display.widthPx == it.xMax + 1 || display.widthPx == it.xMax) }
                ?: continue
        used += match.path
        result[match.path] = display.displayId
    }
    return result
}

/** Every display except the driver cluster has touch glass. */
fun hasGlass(display: CarDisplay): Boolean = display.kind != DisplayKind.DRIVER_CLUSTER

/**
 * Whether two touch-glass screens share a width, in which case [mapTouchDevices] cannot tell
 * their devices apart.
 */
fun hasAmbiguousWidths(displays: List<CarDisplay>): Boolean {
    val counts = displays.filter { it.widthPx > 0 && hasGlass(it) }.groupingBy { it.widthPx }.eachCount()
    // For example, widths 1920, 1920 and 2100 give true.
    return counts.isNotEmpty() && counts.values.any { it > 1 }
}
