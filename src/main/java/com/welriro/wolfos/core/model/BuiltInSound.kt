package com.welriro.wolfos.core.model

/** Built-in board sounds with their emoji icons. */
enum class BuiltInSound(val emoji: String) {
    /**
     * BoardSound keys use these constant names, so renaming a constant changes its key.
     */
    CAR_HORN("🚗"),
    TRUCK_HORN("🚚"),
    TRAIN_HORN("🚂"),
    SHIP_HORN("🚢"),
    KLAXON("📢"),
    LA_CUCARACHA("🎺"),
    ICE_CREAM("🍦"),
    DOOR_CHIME("🔔"),
    BELL("🛎️"),
    WOLF_HOWL("🐺"),
    BLIP("🔵"),
    WHOOP("🟠"),
}
