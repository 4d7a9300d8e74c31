package com.welriro.wolfos.data.license

/**
 * The add-on feature keys, matched against the keys the server returns in
 * `features`.
 */
object Features {
    /**
     * Compared with the server's keys after trimming, so case and spelling must match exactly.
     */
    const val SOUNDS = "sounds"
    const val ENGINE_SOUND = "engine-sound"
}

/**
 * The buy link for an add-on feature:
 *
 *     {base}/buy/add-on/{feature}?brand={BRAND}&vin={VIN}
 */
fun addOnBuyUrl(base: String, feature: String, brand: String, vin: String): String =
    "${base.trimEnd('/')}/buy/add-on/$feature?brand=$brand&vin=$vin"
