/*
 * Holds a profile's recorded loops and derives the rpm range they span.
 */
package com.welriro.wolfos.data.engine

class SoundPack(val profileId: String, val name: String, val loops: List<PackLoop>) {
    /**
     * Recomputed on each read; throws NoSuchElementException when loops is empty.
     */
    val minRpm: Float get() = loops.minOf { it.rpm }
    val maxRpm: Float get() = loops.maxOf { it.rpm }
}
