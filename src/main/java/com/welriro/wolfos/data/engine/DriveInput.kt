package com.welriro.wolfos.data.engine

/** How the car is being driven: throttle, speed and gear selector. */
class DriveInput {
    var throttle: Float = 0f
    /**
     * NaN means no speed reading, as in DriveFeed.
     */
    var speedKmh: Float = Float.NaN
    var selector: DriveSelector = DriveSelector.UNKNOWN
}
