package com.welriro.wolfos.data.engine

/** xorshift32 — deterministic, allocation-free, and good enough for physics dither. */
class Noise(seed: Int = 0x2545F491) {
    /**
     * A zero state would make xorshift return zero forever, so seed 0 becomes 1.
     */
    private var state = if (seed == 0) 1 else seed

    /**
     * From a nonzero state this never reaches zero.
     */
    private fun next(): Int {
        var x = state
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        state = x
        return x
    }

    /** Uniform in [0, 1). */
    fun unit(): Float = (next() ushr 8) * (1f / (1 shl 24))

    /** Uniform in [-1, 1). */
    fun signed(): Float = unit() * 2f - 1f

    /** Roughly gaussian, unit variance: sum of four uniforms, rescaled to σ≈1. */
    fun gauss(): Float = (unit() + unit() + unit() + unit() - 2f) * 1.7320508f
}
