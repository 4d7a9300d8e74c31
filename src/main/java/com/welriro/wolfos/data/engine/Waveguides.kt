package com.welriro.wolfos.data.engine

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

// The waveguide network. Every duct is a pair of delay lines (forward and backward wave) with a
// global loss gain and a one-pole wall filter; pipe ends meet at lossless-area junctions, and
// continuous restrictions (throttle, turbulence screen) sit between two pipe ends.
//
// Everything preallocated in build(); the audio-thread path never allocates.
class Waveguides(private val sampleRate: Int) {

    private class Spec(val samples: Int, val area: Float, val gain: Float, val pole: Float, val steep: Float)

    private val specs = ArrayList<Spec>()
    private val junctionSpecs = ArrayList<IntArray>()
    // Per restriction: [up, down, cutoffHz].
    private val restrictionSpecs = ArrayList<FloatArray>()

    // --- line buffers (struct-of-arrays, sized once) ---
    private var fwd = arrayOf<FloatArray>()
    private var bwd = arrayOf<FloatArray>()
    private var mask = IntArray(0)
    private var delay = IntArray(0)
    var area = FloatArray(0)                  // mutable through setArea()
        private set
    private var lossGain = FloatArray(0)
    private var lossPole = FloatArray(0)
    private var lpFwd = FloatArray(0)
    private var lpBwd = FloatArray(0)
    private var steep = FloatArray(0)
    // Steepened pipes: per-sample arrival delay of each written sample, and the read cursor.
    private var arrival = arrayOf<FloatArray>()
    private var reader = IntArray(0)

    private var at = 0

    var pipeCount = 0
        private set

    // Flat (CSR) junction topology.
    private var junctionStart = IntArray(1)
    private var ends = IntArray(0)            // 2*pipe + side; side 0 = A end, 1 = B end
    private var junctionScale = FloatArray(0)

    // Restrictions: endpoint lookup plus per-block pass ramps.
    private var restrictionUp = IntArray(0)
    private var restrictionDown = IntArray(0)
    var restrictionPass = FloatArray(0)       // 1 = open .. 0 = slammed
        private set
    private var restrictionStep = FloatArray(0)
    private var restrictionLeft = IntArray(0)
    private var restrictionPole = FloatArray(0)
    private var restrictionLpUp = FloatArray(0)
    private var restrictionLpDown = FloatArray(0)

    /** A pipe of [lengthM] metres; [lossPerM] global attenuation (1/m). Returns the pipe slot. */
    fun pipe(
        lengthM: Float, diameterMm: Float, kelvin: Float,
        lossPerM: Float = WALL_LOSS_PER_M, cutoffHz: Float = 0f, steepening: Float = 0f,
    ): Int {
        // At 800 K, c is about 554.7 m/s, so 0.5 m at 48000 Hz gives about 43 samples; at least 1.
        val samples = max(1, (lengthM / speedOfSound(kelvin) * sampleRate).roundToInt())
        val diameterM = diameterMm / 1000f
        // Without an explicit cutoff, walls get one on the 1/sqrt(A) law.
        val cutoff = if (cutoffHz > 0f) cutoffHz
                     else (WALL_CUTOFF_HZ / (1f + 1.2f * lengthM) * sqrt(diameterM / 0.05f))
                         .coerceIn(1800f, 16000f)
        val fc = cutoff.coerceAtMost(sampleRate * 0.45f)
        // One-pole low-pass coefficient; the cutoff was capped at 0.45·fs above.
        val pole = exp(-2 * PI * fc / sampleRate).toFloat()
        specs += Spec(samples, (PI / 4 * diameterM * diameterM).toFloat(),
            exp(-lossPerM * lengthM), pole, steepening * samples * STEEP_PER_PA * STEEP_SCALE)
        return specs.size - 1
    }

    /** Lossless multi-way join (plenum, collector, exhaust merge). */
    fun junction(vararg pipeEnds: Int) {
        require(pipeEnds.size >= 2)
        junctionSpecs += pipeEnds.copyOf()
    }

    /** Continuous restriction between the pipe ends [up] and [down]. Returns the restriction slot. */
    fun restriction(up: Int, down: Int, cutoffHz: Float): Int {
        // Pipe ends are stored as floats and converted back in build().
        restrictionSpecs += floatArrayOf(up.toFloat(), down.toFloat(), cutoffHz)
        return restrictionSpecs.lastIndex
    }

    /**
     * Call once, after every pipe, junction and restriction has been added; slots returned earlier
     * index these arrays.
     */
    fun build() {
        pipeCount = specs.size
        fwd = Array(pipeCount) { FloatArray(lineSize(specs[it])) }
        bwd = Array(pipeCount) { FloatArray(lineSize(specs[it])) }
        mask = IntArray(pipeCount) { fwd[it].size - 1 }
        delay = IntArray(pipeCount) { specs[it].samples }
        area = FloatArray(pipeCount) { specs[it].area }
        lossGain = FloatArray(pipeCount) { specs[it].gain }
        lossPole = FloatArray(pipeCount) { specs[it].pole }
        steep = FloatArray(pipeCount) { specs[it].steep }
        arrival = Array(pipeCount) {
            // Arrival times are stored only where steep is positive.
            if (specs[it].steep > 0f) FloatArray(lineSize(specs[it])) else FloatArray(0)
        }
        lastArrival = FloatArray(pipeCount)
        reader = IntArray(pipeCount)
        lpFwd = FloatArray(pipeCount)
        lpBwd = FloatArray(pipeCount)
        arriveA = FloatArray(pipeCount)
        arriveB = FloatArray(pipeCount)
        departA = FloatArray(pipeCount)
        departB = FloatArray(pipeCount)

        junctionStart = IntArray(junctionSpecs.size + 1)
        ends = IntArray(junctionSpecs.sumOf { it.size })
        var e = 0
        junctionSpecs.forEachIndexed { j, eps ->
            junctionStart[j] = e
            for (p in eps) { ends[e++] = p }
        }
        junctionStart[junctionSpecs.size] = e
        junctionScale = FloatArray(junctionSpecs.size)
        updateJunctions()

        val n = restrictionSpecs.size
        restrictionUp = IntArray(n) { restrictionSpecs[it][0].toInt() }
        restrictionDown = IntArray(n) { restrictionSpecs[it][1].toInt() }
        restrictionPass = FloatArray(n) { 1f }
        restrictionStep = FloatArray(n)
        restrictionLeft = IntArray(n)
        restrictionPole = FloatArray(n) {
            exp(-2 * PI * restrictionSpecs[it][2].coerceAtMost(sampleRate * 0.45f) / sampleRate)
                .toFloat()
        }
        restrictionLpUp = FloatArray(n)
        restrictionLpDown = FloatArray(n)
    }

    /** Power-of-two ring with room for delays up to 1.5x the geometric delay. */
    private fun lineSize(spec: Spec): Int {
        // With 43 samples, need = 64 + 6 = 70, so the ring is 128 and the mask is 127.
        val need = (spec.samples * MAX_TRIP).toInt() + 6
        var size = 4
        while (size < need) size = size shl 1
        return size
    }

    /**
     * Junction scales are cached, so updateJunctions() must run before the next scatter for a new
     * area to count.
     */
    fun setArea(pipe: Int, m2: Float) { area[pipe] = m2 }

    fun updateJunctions() {
        for (j in junctionScale.indices) {
            var sum = 0f
            for (i in junctionStart[j] until junctionStart[j + 1]) sum += area[ends[i] shr 1]
            // With zero total area, p is zero, so every end reflects its wave inverted times
            // JUNCTION_KEEP.
            junctionScale[j] = if (sum > 0f) 2f / sum else 0f
        }
    }

    /** Silences every wave in the network. */
    fun clear() {
        for (p in 0 until pipeCount) { fwd[p].fill(0f); bwd[p].fill(0f) }
        lpFwd.fill(0f); lpBwd.fill(0f)
        for (p in 0 until pipeCount) {
            if (steep[p] != 0f) {
                arrival[p].fill(delay[p].toFloat())
                val d = delay[p]
                lastArrival[p] = d.toFloat()
                // After clear every sample has delay d, so the cursor starts one sample before the
                // slot due now.
                reader[p] = at - d - 1
            }
        }
        arriveA.fill(0f); arriveB.fill(0f)
        departA.fill(0f); departB.fill(0f)
        restrictionLpUp.fill(0f); restrictionLpDown.fill(0f)
    }

    // Per-end arrivals/departures of the rule phase.
    var arriveA = FloatArray(0)     // wave arriving at the A end, pressure-like
        private set
    var arriveB = FloatArray(0)
        private set
    var departA = FloatArray(0)     // wave the A end sends back into the pipe
        private set
    var departB = FloatArray(0)
        private set

    /** Read every pipe's arriving waves. */
    fun read() {
        for (p in 0 until pipeCount) {
            val m = mask[p]
            val d = delay[p]
            val line = fwd[p]
            var forward: Float
            if (steep[p] != 0f) {
                // Steepened pipe: find the two written samples whose arrival straddles now
                // and interpolate between them.
                val times = arrival[p]
                var r = reader[p]
                // Moves the cursor forward while the next written sample has already arrived (its
                // time relative to now is at or below zero). The first test stops it at at-2, so
                // r+1 never passes at-1, the newest written slot.
                while (at - (r + 2) > 0 && r + 1 - at + times[(r + 1) and m] <= 0f) r++
                reader[p] = r
                val i0 = r and m
                // Time until sample r arrives, relative to now; zero or less means it has arrived.
                // The fraction -t0/(t1-t0) finds where arrival crosses now between the two
                // samples.
                val t0 = r - at + times[i0]
                val i1 = (r + 1) and m
                val t1 = r + 1 - at + times[i1]
                forward = line[i0]
                if (t1 > t0) forward += (line[i1] - forward) * (-t0 / (t1 - t0)).coerceIn(0f, 1f)
            } else {
                // Before d samples are written, at-d is negative; two's-complement "and" with the
                // power-of-two mask still lands inside the ring.
                forward = line[(at - d) and m]
            }
            val pole = lossPole[p]
            lpFwd[p] = forward + (lpFwd[p] - forward) * pole
            // The forward line carries waves from A to B, so it feeds the B end's arrival.
            arriveB[p] = lpFwd[p] * lossGain[p]
            val backward = bwd[p][(at - d) and m]
            lpBwd[p] = backward + pole * (lpBwd[p] - backward)
            arriveA[p] = lpBwd[p] * lossGain[p]
        }
    }

    /** Rule phase: scatter at junctions, talk through restrictions (incl. slam transitions). */
    fun scatter() {
        for (j in junctionScale.indices) {
            var p = 0f
            for (i in junctionStart[j] until junctionStart[j + 1]) {
                val e = ends[i]
                p += area[e shr 1] * (if (e and 1 == 0) arriveA[e shr 1] else arriveB[e shr 1])
            }
            // Gives p = 2·Σ(A·arriving)/ΣA; each end departs p minus its own arrival, scaled by
            // JUNCTION_KEEP as extra loss per scatter.
            p *= junctionScale[j]
            for (i in junctionStart[j] until junctionStart[j + 1]) {
                val pipe = ends[i] shr 1
                if (ends[i] and 1 == 0) departA[pipe] = JUNCTION_KEEP * (p - arriveA[pipe])
                else departB[pipe] = JUNCTION_KEEP * (p - arriveB[pipe])
            }
        }
        // Runs after the junctions, so an end listed in both keeps the restriction's departure.
        for (r in restrictionPass.indices) {
            val up = restrictionUp[r]
            val dn = restrictionDown[r]
            val au = arriving(up); val ad = arriving(dn)
            var pass = restrictionPass[r]
            if (restrictionLeft[r] > 0) {
                restrictionLeft[r]--
                pass = (pass + restrictionStep[r]).coerceIn(0f, 1f)
                restrictionPass[r] = pass
            }
            val pole = restrictionPole[r]
            restrictionLpUp[r] = (restrictionLpUp[r] - au) * pole + au
            restrictionLpDown[r] = pole * (restrictionLpDown[r] - ad) + ad
            // pass blends the low-passed wave from the far side with the near wave sent back
            // unchanged; at pass 0 each side sees a closed end.
            depart(dn, pass * restrictionLpUp[r] + (1f - pass) * ad)
            depart(up, pass * restrictionLpDown[r] + (1f - pass) * au)
        }
    }

    private var lastArrival = FloatArray(0)

    /** Write all pipes and advance the clock; steepened pipes also record each sample's
     *  arrival delay. */
    fun write() {
        val i = at
        for (p in 0 until pipeCount) {
            val mm = mask[p]
            val out = departA[p]
            // The A end sends into the forward line, the B end into the backward line.
            fwd[p][mm and i] = out
            bwd[p][mm and i] = departB[p]
            val s = steep[p]
            if (s != 0f) {
                val d = delay[p].toFloat()
                // A positive departing wave shortens the trip. The lower bound keeps each sample
                // at least MIN_GAP later than the one written before it, so arrival times only
                // increase and the reader never sees samples out of order. The upper bound keeps
                // reads inside the ring that lineSize sized for MAX_TRIP.
                val arrives = (d - s * out).coerceIn(max(MIN_TRIP, lastArrival[p] - 1f + MIN_GAP), d * MAX_TRIP)
                lastArrival[p] = arrives
                arrival[p][mm and i] = arrives
            }
        }
        at = i + 1
    }

    // Ramp the restriction's pass coefficient over [samples] scatter steps.
    fun setPass(restriction: Int, pass: Float, samples: Int = 1) {
        val n = max(samples, 1)
        // The step starts from the current pass, so a call during a ramp continues from where it
        // is. Going from 1 to 0 over 4 samples takes -0.25 per scatter.
        restrictionStep[restriction] = (pass.coerceIn(0f, 1f) - restrictionPass[restriction]) / n
        restrictionLeft[restriction] = n
    }

    private fun arriving(end: Int) = if (end and 1 == 0) arriveA[end shr 1] else arriveB[end shr 1]
    private fun depart(end: Int, value: Float) {
        if (end and 1 == 0) departA[end shr 1] = value else departB[end shr 1] = value
    }

    companion object {
        private const val GAMMA_GAS = 1.34f
        private const val GAS_R = 287f
        fun speedOfSound(kelvin: Float) = sqrt(GAMMA_GAS * GAS_R * kelvin)
        fun areaOf(diameterMm: Float): Float {
            val d = (diameterMm / 1000f).toDouble()
            return (PI / 4 * d * d).toFloat()
        }
        fun endA(pipe: Int) = pipe shl 1
        fun endB(pipe: Int) = pipe shl 1 or 1
        private const val WALL_LOSS_PER_M = 0.08f
        private const val WALL_CUTOFF_HZ = 9000f
        private const val JUNCTION_KEEP = 0.93f
        private const val STEEP_PER_PA = 7.25e-6f
        private const val STEEP_SCALE = 1f
        private const val MAX_TRIP = 1.5f
        private const val MIN_TRIP = 1.5f
        private const val MIN_GAP = 0.15f
    }
}
