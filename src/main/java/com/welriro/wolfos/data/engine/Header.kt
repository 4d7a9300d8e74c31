package com.welriro.wolfos.data.engine

/** The exhaust header. */
class Header(
    /** One primary length per port, in metres. */
    val primaryM: FloatArray,
    /** Port → collector group. */
    val collector: IntArray,
    /** Engine cylinder fed by each port. */
    val port: IntArray = IntArray(primaryM.size) { it },
    /** Primary diameter, mm. */
    val primaryMm: Float = 42f,
    /** Secondary length, in metres. */
    val secondaryM: Float = 0.35f,
    /** Collector diameter, mm. */
    val collectorMm: Float = 55f,
)
