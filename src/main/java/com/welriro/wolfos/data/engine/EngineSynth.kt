package com.welriro.wolfos.data.engine

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The procedural engine voice. Each combustion sends a pressure pulse into its header primary
 * and draws a suction pulse from its intake runner, timed by the crank angle and the valve events;
 * the pulses travel a [Waveguides] network built from the profile's header, exhaust and intake,
 * and the open ends are what is heard, with the turbo, the mechanical floor and the listener's
 * cabin on top. Renders interleaved stereo like [SoundPackVoice].
 */
class EngineSynth(private val sampleRate: Int) {

    /** Setting a profile rebuilds the pipe network. */
    var profile: EngineProfile = EngineProfiles.DEFAULT
        set(value) { field = value; build() }

    /** Loudness trim of the profile, from [calibrate]. */
    var calibration = 1f

    var character = EngineCharacter.SPORT

    private val noise = Noise()
    private lateinit var net: Waveguides
    private lateinit var tone: EngineTone

    /** Per combustion: its primary and runner pipe, last crank angle, and this cycle's pulse. */
    private var exhaustPipe = IntArray(0)
    private var runnerPipe = IntArray(0)
    private var lastAngle = FloatArray(0)
    private var pulseAmp = FloatArray(0)
    private var pulseShift = FloatArray(0)
    private var click = FloatArray(0)
    private var portFlow = FloatArray(0)
    private var runnerFlow = FloatArray(0)
    private var portOpen = BooleanArray(0)
    private var runnerOpen = BooleanArray(0)

    /** Radiating tips: pipe, pan (-1..1) and gain; built from [tips]. */
    private var tipPipes = IntArray(0)
    private var tipPan = FloatArray(0)
    private var tipGain = FloatArray(0)
    private var centred = true
    private val tips = ArrayList<FloatArray>()
    private var tipReflect = -0.9f
    private var intakeEnds = IntArray(0)
    private var throttles = IntArray(0)
    private var bypasses = IntArray(0)
    private var bypassOpen = -1f
    private var tailPipes = IntArray(0)
    private var frontPipes = IntArray(0)

    private var portReflect = 0f
    private var runnerReflect = 0f
    private var rodTerm = 0f
    private var pulseBase = 0f
    private var riseDeg = 1f
    private var stroke = 180f

    private var angle = 0f
    private var lastRpm = 0f
    private var whistlePhase = 0f
    private var whinePhase = 0f
    private var starterPhase = 0f
    private var blowEnv = 0f
    private var blowTime = 0f
    private var popEnv = 0f
    private var popNoise = 0f
    private var lastLeft = 0f
    private var lastRight = 0f

    private val dcLeft = Biquad()
    private val dcRight = Biquad()
    private val cabinLeft = Biquad()
    private val cabinRight = Biquad()
    private val muffleLeft = Biquad()
    private val muffleRight = Biquad()
    private val whooshBand = Biquad()
    private val blowBand = Biquad()
    private val roomLeft = FloatArray(ROOM_LEFT)
    private val roomRight = FloatArray(ROOM_RIGHT)
    private var roomAt = 0
    private val widen = FloatArray(WIDEN_MAX + 1)
    private var widenAt = 0

    init {
        build()
    }

    private fun build() {
        tone = profile.tone
        val h = tone.header
        val x = tone.exhaust
        val ch = tone.chamber
        val n = tone.firing.size
        val wg = Waveguides(sampleRate)
        tips.clear()

        // One primary per port; combustions sharing a port share its primary.
        val portPipe = HashMap<Int, Int>()
        exhaustPipe = IntArray(n) { i ->
            portPipe.getOrPut(h.port[i]) {
                wg.pipe(h.primaryM[i], h.primaryMm, x.headerK, steepening = x.steepening)
            }
        }
        // Collector groups, each with its secondary; a side takes the groups of its bank.
        val sides = if (tone.twoBanks) 2 else 1
        val sideEnds = Array(sides) { ArrayList<Int>() }
        for (group in h.collector.distinct()) {
            val members = (0 until n).filter { h.collector[it] == group }
            val secondary = wg.pipe(h.secondaryM, h.collectorMm, x.headerK)
            val primaries = members.map { exhaustPipe[it] }.distinct()
            wg.junction(*(primaries.map { Waveguides.endB(it) } + Waveguides.endA(secondary)).toIntArray())
            sideEnds[if (sides == 2) tone.banks[members[0]] else 0] += Waveguides.endB(secondary)
        }
        // The cat sits in the front pipe.
        val catPerM = x.catLoss / x.frontM
        frontPipes = IntArray(sides) { wg.pipe(x.frontM, x.pipeMm, x.headerK, lossPerM = catPerM) }
        for (s in 0 until sides) wg.junction(*(sideEnds[s] + Waveguides.endA(frontPipes[s])).toIntArray())
        val mids = if (sides == 2 && x.crossover == Crossover.MERGE) 1 else sides
        val mid = IntArray(mids) { wg.pipe(x.midM + it * x.sideSkewM, x.pipeMm, x.tailK) }
        if (sides == 1 || x.crossover == Crossover.NONE) {
            for (s in 0 until sides) wg.junction(Waveguides.endB(frontPipes[s]), Waveguides.endA(mid[s]))
        } else when (x.crossover) {
            Crossover.H -> {
                val balance = wg.pipe(BALANCE_M, x.pipeMm * 0.8f, x.headerK)
                wg.junction(Waveguides.endB(frontPipes[0]), Waveguides.endA(mid[0]), Waveguides.endA(balance))
                wg.junction(Waveguides.endB(frontPipes[1]), Waveguides.endA(mid[1]), Waveguides.endB(balance))
            }
            Crossover.X -> wg.junction(
                Waveguides.endB(frontPipes[0]), Waveguides.endB(frontPipes[1]),
                Waveguides.endA(mid[0]), Waveguides.endA(mid[1]),
            )
            else -> wg.junction(Waveguides.endB(frontPipes[0]), Waveguides.endB(frontPipes[1]), Waveguides.endA(mid[0]))
        }
        // Mufflers are expansion chambers; the valve bypasses them through a restriction.
        val mufflerMm = x.pipeMm * sqrt(x.mufflerExpansion)
        val mufflerCut = 400f + 2600f * (1f - x.mufflerDamping)
        val tailCut = 2500f + 9000f * profile.pitch
        val mufflers = if (x.sharedMuffler) 1 else mids
        val bypassList = ArrayList<Int>()
        val tails = ArrayList<Int>()
        val sidePan = { s: Int -> if (sides == 2 && mufflers == 2) (s * 2 - 1) * x.tipSpread else 0f }
        for (m in 0 until mufflers) {
            val muffler = wg.pipe(x.mufflerM, mufflerMm, x.tailK,
                lossPerM = x.mufflerDamping * MUFFLER_LOSS, cutoffHz = mufflerCut)
            val inlets = if (x.sharedMuffler) mid.map { Waveguides.endB(it) } else listOf(Waveguides.endB(mid[m]))
            val ends = ArrayList(inlets + Waveguides.endA(muffler))
            if (x.valveOpensRpm > 0f) {
                val stub = wg.pipe(BYPASS_M, x.pipeMm, x.tailK)
                ends += Waveguides.endA(stub)
                val out = wg.pipe(x.tailM, x.pipeMm, x.tailK, cutoffHz = tailCut)
                bypassList += wg.restriction(Waveguides.endB(stub), Waveguides.endA(out), VALVE_CUT_HZ)
                // Its own tips sit on the far side; otherwise it leaves by this side's tips.
                addTip(out, if (x.bypassOwnTips) -sidePan(m) else sidePan(m), x.valveBypass)
            }
            wg.junction(*ends.toIntArray())
            val tail = wg.pipe(x.tailM, x.pipeMm, x.tailK, cutoffHz = tailCut)
            wg.junction(Waveguides.endB(muffler), Waveguides.endA(tail))
            tails += tail
            addTip(tail, sidePan(m), 1f)
        }
        tailPipes = tails.toIntArray()
        tipPipes = IntArray(tips.size) { tips[it][0].toInt() }
        tipPan = FloatArray(tips.size) { tips[it][1] }
        tipGain = FloatArray(tips.size) { tips[it][2] }
        centred = tipPan.all { it == 0f }
        bypasses = bypassList.toIntArray()
        // More tips radiate more and reflect less.
        tipReflect = -(0.95f - 0.04f * x.tips.coerceIn(1, 8))

        // Intake: a runner per port, into the box and through the throttle, or a throttle each.
        val i = tone.intake
        val intakeK = AIR_K + 40f * (tone.turbo?.maxBoostBar ?: 0f)
        val runnerOf = HashMap<Int, Int>()
        runnerPipe = IntArray(n) { c -> runnerOf.getOrPut(h.port[c]) { wg.pipe(i.runnerM, i.runnerMm, intakeK) } }
        val runners = runnerOf.values.toList()
        val throttleList = ArrayList<Int>()
        val openEnds = ArrayList<Int>()
        if (i.individualThrottles) {
            for (r in runners) {
                val trumpet = wg.pipe(i.snorkelM, i.snorkelMm, intakeK)
                throttleList += wg.restriction(Waveguides.endB(r), Waveguides.endA(trumpet), THROTTLE_CUT_HZ)
                openEnds += trumpet
            }
        } else {
            val box = wg.pipe(i.boxM, i.boxMm, intakeK)
            wg.junction(*(runners.map { Waveguides.endB(it) } + Waveguides.endA(box)).toIntArray())
            val snorkel = wg.pipe(i.snorkelM, i.snorkelMm, intakeK)
            throttleList += wg.restriction(Waveguides.endB(box), Waveguides.endA(snorkel), THROTTLE_CUT_HZ)
            openEnds += snorkel
        }
        throttles = throttleList.toIntArray()
        intakeEnds = openEnds.toIntArray()
        wg.build()
        net = wg

        // A port narrower than its pipe reflects part of the wave while it is open.
        val exhaustArea = if (ch.exhaustCm2 > 0f) ch.exhaustCm2 / 1e4f else Waveguides.areaOf(h.primaryMm)
        val primaryArea = Waveguides.areaOf(h.primaryMm)
        portReflect = (primaryArea - exhaustArea) / (primaryArea + exhaustArea)
        val intakeArea = if (ch.intakeCm2 > 0f) ch.intakeCm2 / 1e4f else Waveguides.areaOf(i.runnerMm)
        val runnerArea = Waveguides.areaOf(i.runnerMm)
        runnerReflect = (runnerArea - intakeArea) / (runnerArea + intakeArea)
        // Rod ratio bends the piston speed: v = sin φ + (r / 2l) sin 2φ.
        rodTerm = if (ch.rodMm > 0f && ch.strokeMm > 0f) ch.strokeMm / 2f / (2f * ch.rodMm) else 0f
        val cc = if (ch.sweptCc > 0f) ch.sweptCc else (PI / 4 * ch.boreMm * ch.boreMm * ch.strokeMm / 1000.0).toFloat()
        // Cylinder pressure left at exhaust opening, against the back pressure.
        pulseBase = PULSE_PA * sqrt(cc / 500f) * ch.compression.pow(0.3f) * 100f / (100f + x.backPressureKpa)
        // A rotary's port opens at once; otherwise the pulse front follows the burn.
        riseDeg = if (ch.rotary) 0.5f else max(1f, tone.combustion.burnDeg * 0.15f)
        stroke = tone.cycleDegrees / 4f
        lastAngle = FloatArray(n) { -1f }
        pulseAmp = FloatArray(n); pulseShift = FloatArray(n); click = FloatArray(n)
        portFlow = FloatArray(net.pipeCount); runnerFlow = FloatArray(net.pipeCount)
        portOpen = BooleanArray(net.pipeCount); runnerOpen = BooleanArray(net.pipeCount)
        bypassOpen = -1f

        dcLeft.highpass(sampleRate, 25f, 0.7f); dcRight.highpass(sampleRate, 25f, 0.7f)
        cabinLeft.lowpass(sampleRate, CABIN_HZ, 0.7f); cabinRight.lowpass(sampleRate, CABIN_HZ, 0.7f)
        muffleLeft.lowpass(sampleRate, STREET_HZ, 0.7f); muffleRight.lowpass(sampleRate, STREET_HZ, 0.7f)
        blowBand.bandpass(sampleRate, BLOW_HZ, 1.2f)
    }

    private fun addTip(pipe: Int, pan: Float, gain: Float) {
        tips += floatArrayOf(pipe.toFloat(), pan, gain)
    }

    /** Renders [frames] stereo frames of [frame] into out[offset*2 ..). */
    fun render(out: FloatArray, offset: Int, frames: Int, frame: EngineFrame, volume: Float) {
        val t = tone
        val x = t.exhaust
        val ch = t.chamber
        val c = t.combustion
        val m = t.mechanical
        val turbo = t.turbo
        val listener = t.listener
        val n = t.firing.size
        val cycle = t.cycleDegrees
        val idle = profile.idleRpm

        // Cylinder fill: manifold pressure at idle up to full, boost on top; a cut or off engine only pumps.
        val fill = if (frame.fuelCut || !frame.running) PUMPING
            else (c.idleManifoldBar + (1f - c.idleManifoldBar) * frame.load) * (1f + (turbo?.maxBoostBar ?: 0f) * frame.boost)
        // Less advance burns later and leaves more pressure for the exhaust.
        val timing = (1f + (25f - c.advanceDeg) / 60f).coerceIn(0.5f, 1.5f)
        val nearIdle = (1f - (frame.rpm - idle) / idle).coerceIn(0f, 1f)
        val rough = c.roughIdle * nearIdle + c.roughLoad * frame.load + c.scatter
        // Valve overlap makes the idle lumpy.
        val overlap = (ch.intakeOpensBtdc + ch.exhaustClosesAtdc) / 60f
        // A light flywheel lets each firing shake the crank.
        val wobble = WOBBLE * (0.15f / c.flywheelKgm2) * nearIdle * (1f + overlap)
        // Power, exhaust, intake and compression strokes, each a quarter of the cycle.
        val evo = stroke - ch.exhaustOpensBbdc * stroke / 180f
        val evc = 2f * stroke + ch.exhaustClosesAtdc * stroke / 180f
        val ivo = 2f * stroke - ch.intakeOpensBtdc * stroke / 180f
        val ivc = 3f * stroke + ch.intakeClosesAbdc * stroke / 180f
        val decay = (evc - evo) * 0.25f
        val damping = if (turbo != null) 1f - turbo.damping * 0.6f * (0.3f + 0.7f * frame.boost) else 1f
        val intakeLevel = t.intake.level * (if (listener.engineBehind) 1.6f else 1f)
        val pops = frame.overrun * t.crackle
        // Crackle size follows the character; a shift bang kicks the front pipe.
        val popSize = 0.5f + 0.5f * character.bang
        if (frame.bang > 0f) popEnv = max(popEnv, frame.bang)
        if (frame.blowOff && turbo != null) { blowEnv = turbo.blowOff; blowTime = 0f }

        // The valve opens above its rpm.
        if (bypasses.isNotEmpty()) {
            val wanted = if (frame.rpm >= x.valveOpensRpm) x.valveBypass else 0f
            if (wanted != bypassOpen) { for (b in bypasses) net.setPass(b, wanted, VALVE_RAMP); bypassOpen = wanted }
        }
        val throttle = if (frame.running) (0.04f + frame.load).coerceAtMost(1f) else 0.04f
        for (r in throttles) net.setPass(r, throttle, frames)

        val whistleHz = turbo?.let { it.whistleLowHz + (it.whistleHighHz - it.whistleLowHz) * frame.boost } ?: 0f
        val whistleLevel = turbo?.let { it.whistle * frame.boost * frame.boost } ?: 0f
        val whooshLevel = turbo?.let { it.whoosh * frame.boost * frame.load } ?: 0f
        if (turbo != null) whooshBand.bandpass(sampleRate, 800f + 2000f * frame.boost, 0.8f)
        val whineGear = frame.gear != 0 && frame.gear != EngineFrame.GEAR_PARK
        val whineLevel = if (whineGear && frame.running) m.gearWhine * (0.2f + frame.power) * (if (frame.gear == EngineFrame.GEAR_REVERSE) 1.5f else 1f) else 0f
        val mute = if (frame.running || frame.rpm > 1f) 1f else 0f
        val (level, muffle) = when (character) {
            EngineCharacter.STREET -> STREET_LEVEL to true
            EngineCharacter.SPORT -> 1f to false
            EngineCharacter.TRACK -> TRACK_LEVEL to false
        }
        val gain = volume * calibration * t.gain * level
        val rpmStep = (frame.rpm - lastRpm) / frames
        var rpm = lastRpm

        for (f in 0 until frames) {
            rpm += rpmStep
            val firingPhase = angle * n / cycle * TWO_PI
            val rpmNow = rpm * (1f + wobble * sin(firingPhase))
            angle += rpmNow / 60f * 360f / sampleRate
            if (angle >= cycle) angle -= cycle

            portFlow.fill(0f); runnerFlow.fill(0f); portOpen.fill(false); runnerOpen.fill(false)
            var clicks = 0f
            for (k in 0 until n) {
                var a = angle - t.firing[k]
                if (a < 0f) a += cycle
                val before = lastAngle[k]
                // A new cycle of this combustion: draw its strength and timing.
                if (before >= 0f && a < before) {
                    val misfire = nearIdle > 0.5f && frame.load < 0.2f && noise.unit() < c.idleMisfire
                    pulseAmp[k] = pulseBase * fill * timing * (1f + rough * noise.gauss()).coerceAtLeast(0.1f) *
                        (if (misfire) 0.15f else 1f) * mute
                    pulseShift[k] = x.jitter * noise.gauss() * 3f
                    if (pops > 0f && noise.unit() < pops * POP_CHANCE) popEnv = max(popEnv, popSize * (0.3f + 0.7f * noise.unit()))
                }
                lastAngle[k] = a
                val u = a - evo - pulseShift[k]
                val pipe = exhaustPipe[k]
                if (u >= 0f && a <= evc) {
                    // The valve clicks as it opens.
                    if (before < evo + pulseShift[k] || before > a) click[k] = 1f
                    // Blowdown spike, then the piston pushing out the rest.
                    val blow = (1f - exp(-u / riseDeg)) * exp(-u / decay)
                    val push = piston((a - stroke) / stroke * 180f) * DISPLACE
                    val p = pulseAmp[k] * (blow + push) * mute
                    portFlow[pipe] += p * (1f + x.flowNoise * 0.3f * noise.signed())
                    portOpen[pipe] = true
                }
                if (a in ivo..ivc) {
                    if (before < ivo || before > a) click[k] = 1f
                    runnerFlow[runnerPipe[k]] -= pulseAmp[k] * mute * INTAKE_SHARE * piston((a - 2f * stroke) / stroke * 180f)
                    runnerOpen[runnerPipe[k]] = true
                }
                if (click[k] > 0.001f) { clicks += click[k] * noise.signed(); click[k] *= CLICK_DECAY }
            }

            net.read()
            net.scatter()
            val dA = net.departA
            val dB = net.departB
            val aA = net.arriveA
            val aB = net.arriveB
            for (k in 0 until n) {
                val e = exhaustPipe[k]
                dA[e] = portFlow[e] + (if (portOpen[e]) portReflect else 1f) * aA[e]
                val r = runnerPipe[k]
                dA[r] = runnerFlow[r] + (if (runnerOpen[r]) runnerReflect else 1f) * aA[r]
            }
            // Pops and bangs burn in the front and tail pipes.
            if (popEnv > 0.001f) {
                // A dull crack: noise smoothed below a kilohertz or so.
                popNoise += (noise.signed() - popNoise) * POP_SMOOTH
                val pop = popEnv * pulseBase * POP * popNoise
                for (p in tailPipes) dA[p] += pop
                for (p in frontPipes) dA[p] += pop
                popEnv *= POP_DECAY
            }
            var left = 0f
            var right = 0f
            for (j in tipPipes.indices) {
                val p = tipPipes[j]
                dB[p] = tipReflect * aB[p]
                val s = (aB[p] - dB[p]) * tipGain[j]
                val pan = tipPan[j]
                left += s * (1f - pan) * 0.5f
                right += s * (1f + pan) * 0.5f
            }
            var air = 0f
            for (p in intakeEnds) { dB[p] = tipReflect * aB[p]; air += aB[p] - dB[p] }
            net.write()

            // An open end radiates its flow and, more so at higher pitch, the flow's change.
            val flowLeft = left
            val flowRight = right
            left += (left - lastLeft) * RADIATE
            right += (right - lastRight) * RADIATE
            lastLeft = flowLeft
            lastRight = flowRight
            left *= OUT_PER_PA * damping
            right *= OUT_PER_PA * damping
            // One-sided tips: spread the single pipe by a short delay.
            if (x.tips >= 2 && centred) {
                widen[widenAt] = right
                right = widen[(widenAt + WIDEN_MAX + 1 - (x.tipSpread * WIDEN_MAX).toInt()) % (WIDEN_MAX + 1)]
                widenAt = (widenAt + 1) % (WIDEN_MAX + 1)
            }

            // Intake, turbo and the mechanical floor sit in the middle.
            var middle = air * OUT_PER_PA * intakeLevel
            middle += clicks * (if (ch.rotary) 0f else m.valvetrain) * CLICK
            middle += clicks * m.injectors * sin(whinePhase * INJECTOR_ORDER) * CLICK
            middle += sin(firingPhase) * m.block * BLOCK * mute * (0.3f + 0.7f * nearIdle)
            whinePhase = (whinePhase + rpm / 60f * m.whineOrder / sampleRate * TWO_PI) % (TWO_PI * 1000f)
            middle += sin(whinePhase) * whineLevel * WHINE
            if (turbo != null) {
                whistlePhase = (whistlePhase + whistleHz / sampleRate * TWO_PI) % (TWO_PI * 1000f)
                var whistle = sin(whistlePhase)
                if (turbo.count > 1) whistle = (whistle + sin(whistlePhase * TWIN_DETUNE)) * 0.5f
                middle += whistle * whistleLevel * WHISTLE
                middle += whooshBand.process(noise.signed()) * whooshLevel * WHOOSH
                if (blowEnv > 0.001f) {
                    blowTime += 1f / sampleRate
                    val chatter = if (turbo.flutter) 0.5f + 0.5f * sin(blowTime * FLUTTER_HZ * TWO_PI) else 1f
                    middle += blowBand.process(noise.signed()) * blowEnv * chatter * BLOW
                    blowEnv *= BLOW_DECAY
                }
            }
            if (frame.starter > 0f) {
                starterPhase = (starterPhase + max(rpm, 150f) / 60f * STARTER_ORDER / sampleRate * TWO_PI) % (TWO_PI * 1000f)
                middle += sin(starterPhase) * frame.starter * STARTER
            }
            left += middle
            right += middle

            left = dcLeft.process(left)
            right = dcRight.process(right)
            // Through the body: the cabin muffles, the room rings a little.
            left += (cabinLeft.process(left) - left) * listener.cabin
            right += (cabinRight.process(right) - right) * listener.cabin
            val rl = roomLeft[roomAt % ROOM_LEFT]
            val rr = roomRight[roomAt % ROOM_RIGHT]
            roomLeft[roomAt % ROOM_LEFT] = left + rr * ROOM_FEEDBACK
            roomRight[roomAt % ROOM_RIGHT] = right + rl * ROOM_FEEDBACK
            roomAt = (roomAt + 1) % (ROOM_LEFT * ROOM_RIGHT)
            left += rl * listener.room
            right += rr * listener.room
            if (muffle) { left = muffleLeft.process(left); right = muffleRight.process(right) }

            out[(offset + f) * 2] = softClip(left * gain)
            out[(offset + f) * 2 + 1] = softClip(right * gain)
        }
        lastRpm = frame.rpm
    }

    /** Piston speed over a stroke, [deg] 0..180 from dead centre; zero outside. */
    private fun piston(deg: Float): Float {
        if (deg < 0f || deg > 180f) return 0f
        val r = deg / 180f * PI.toFloat()
        return (sin(r) + rodTerm * sin(2f * r)).coerceAtLeast(0f)
    }

    companion object {
        private const val TWO_PI = (2.0 * PI).toFloat()
        private const val AIR_K = 300f
        private const val PULSE_PA = 30000f
        private const val OUT_PER_PA = 1f / 4000f
        private const val RADIATE = 25f
        private const val PUMPING = 0.08f
        private const val DISPLACE = 0.25f
        private const val INTAKE_SHARE = 0.4f
        private const val WOBBLE = 0.02f
        private const val BALANCE_M = 0.3f
        private const val BYPASS_M = 0.25f
        private const val MUFFLER_LOSS = 3f
        private const val VALVE_CUT_HZ = 6000f
        private const val VALVE_RAMP = 2400
        private const val THROTTLE_CUT_HZ = 3000f
        private const val CABIN_HZ = 1200f
        private const val STREET_HZ = 1800f
        private const val STREET_LEVEL = 0.55f
        private const val TRACK_LEVEL = 1.25f
        private const val BLOW_HZ = 2500f
        private const val ROOM_LEFT = 1109
        private const val ROOM_RIGHT = 1399
        private const val ROOM_FEEDBACK = 0.45f
        private const val WIDEN_MAX = 24
        private const val CLICK = 0.02f
        private const val CLICK_DECAY = 0.9f
        private const val INJECTOR_ORDER = 7f
        private const val BLOCK = 0.03f
        private const val WHINE = 0.02f
        private const val WHISTLE = 0.03f
        private const val TWIN_DETUNE = 1.015f
        private const val WHOOSH = 0.1f
        private const val FLUTTER_HZ = 22f
        private const val BLOW = 0.25f
        private const val BLOW_DECAY = 0.99986f
        private const val STARTER_ORDER = 12f
        private const val STARTER = 0.05f
        private const val POP = 0.3f
        private const val POP_SMOOTH = 0.15f
        private const val POP_CHANCE = 0.15f
        private const val POP_DECAY = 0.993f
        private const val TARGET_RMS = 0.2f

        /** Soft saturation: linear near zero, bending smoothly to ±1. */
        fun softClip(x: Float): Float {
            if (x >= 3f) return 1f
            if (x <= -3f) return -1f
            val x2 = x * x
            return x * (27f + x2) / (27f + 9f * x2)
        }

        /**
         * The loudness trim for [profile]: renders it offline at idle and at mid revs under load,
         * and returns the gain that brings the result to the target level.
         */
        fun calibrate(profile: EngineProfile): Float {
            val rate = 48000
            val synth = EngineSynth(rate)
            synth.profile = profile
            val frame = EngineFrame().apply { running = true; gear = 1 }
            val block = FloatArray(480)
            var sum = 0.0
            var count = 0
            for ((rpm, load) in listOf(profile.idleRpm to 0.1f, profile.redlineRpm * 0.6f to 0.7f)) {
                frame.rpm = rpm; frame.load = load
                repeat(CALIBRATE_BLOCKS) { b ->
                    synth.render(block, 0, 240, frame, PROBE)
                    // The first blocks settle the pipes.
                    if (b >= CALIBRATE_BLOCKS / 4) for (v in block) { sum += v * v; count++ }
                }
            }
            // Rendered quietly, where the soft clip is still linear.
            val rms = sqrt(sum / max(count, 1)).toFloat() / PROBE
            return if (rms > 1e-5f) (TARGET_RMS / rms).coerceIn(0.05f, 20f) else 1f
        }

        private const val CALIBRATE_BLOCKS = 60
        private const val PROBE = 0.05f
    }
}
