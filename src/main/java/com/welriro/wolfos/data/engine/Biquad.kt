/*
 * Filters samples one at a time through a second-order section whose coefficients are set by
 * bandpass, lowpass or highpass from the sample rate, frequency and Q. Each of those runs shape
 * first to fill cosW and alpha, then set divides by a0. Until one is called, the section passes
 * input through unchanged.
 */
package com.welriro.wolfos.data.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** A second-order IIR section, `y = b0 x + z₁`, after RBJ. */
class Biquad {
    private var b0 = 1f
    private var b1 = 0f
    private var b2 = 0f
    private var a1 = 0f
    private var a2 = 0f
    private var z1 = 0f
    private var z2 = 0f
    private var cosW = 1f
    private var alpha = 0f

    /**
     * Clears only the filter history, so the coefficients stay as they were.
     */
    fun reset() {
        z1 = 0f
        z2 = 0f
    }

    /**
     * Transposed direct form II: z1 and z2 carry state between calls, so samples must be fed in
     * order.
     */
    fun process(x: Float): Float {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    /** Bandpass, constant 0 dB peak gain. */
    fun bandpass(fs: Int, hz: Float, q: Float) {
        shape(fs, hz, q)
        set(alpha, 0f, -alpha, 1f + alpha, -2f * cosW, 1f - alpha)
    }

    /** Lowpass, second order. */
    fun lowpass(fs: Int, hz: Float, q: Float) {
        shape(fs, hz, q)
        val b0 = (1f - cosW) / 2f
        set(b0, 1f - cosW, b0, 1f + alpha, -2f * cosW, 1f - alpha)
    }

    /** Highpass, second order. */
    fun highpass(fs: Int, hz: Float, q: Float) {
        shape(fs, hz, q)
        val b0 = (1f + cosW) / 2f
        set(b0, -(1f + cosW), b0, 1f + alpha, -2f * cosW, 1f - alpha)
    }

    /** Computes cos(w) and alpha for the clamped centre frequency. */
    private fun shape(fs: Int, hz: Float, q: Float) {
        // The frequency is held to 10 Hz through 0.45·fs, for example 21600 Hz at fs = 48000.
        val w = (2.0 * PI * hz.coerceIn(10f, fs * 0.45f) / fs).toFloat()
        cosW = cos(w)
        alpha = sin(w) / (2f * q)
    }

    private fun set(nb0: Float, nb1: Float, nb2: Float, na0: Float, na1: Float, na2: Float) {
        b0 = nb0 / na0
        b1 = nb1 / na0
        b2 = nb2 / na0
        a1 = na1 / na0
        a2 = na2 / na0
    }
}
