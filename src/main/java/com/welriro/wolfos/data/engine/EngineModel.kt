package com.welriro.wolfos.data.engine

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * The engine. Turns the car signals ([DriveInput], [DriveSelector]) plus
 * the profile and character into the synth's [EngineFrame].
 *
 * State is tiny and explicit: rpm, current gear, engine load, a slow
 * load memory, boost pressure, and a few timers for the gearshift cut,
 * the rev limiter and overrun. Every time-like constant is stored in
 * seconds so the step rate does not change what the engine does.
 */
class EngineModel(
    profile: EngineProfile,
    /** Injectable so tests can pin the limiter jitter. */
    private val random: Random = Random.Default,
) {
    /**
     * Changing the profile mid-run keeps the state; only what depends on the profile is brought
     * back into range.
     */
    var profile: EngineProfile = profile
        set(next) {
            field = next
            // Ratios are rebuilt before gear is used as an index again, and the gear is clamped so
            // a profile with fewer gears cannot index past the array.
            ratios = ratiosFor(next)
            gear = gear.coerceIn(1, next.gears)
            // Only a running engine is clamped, so a crank or spool-down keeps its rpm.
            if (state == State.RUNNING) rpm = rpm.coerceIn(next.idleRpm, next.redlineRpm)
            if (next.tone.turbo == null) boost = 0f
        }
    var character: EngineCharacter = EngineCharacter.SPORT

    val isRunning: Boolean get() = state == State.CRANKING || state == State.RUNNING

    /**
     * Does nothing while cranking or running; during a spool-down it cranks again from the start.
     */
    fun start() {
        if (state != State.RUNNING && state != State.CRANKING) {
            state = State.CRANKING
            stateTime = 0f
        }
    }

    /** Rev blip: a short throttle spike. */
    fun blip() {
        if (state == State.RUNNING) blipTimer = BLIP_SECONDS
    }

    /** Shut off: the engine spools down. */
    fun stop() {
        if (state == State.OFF) return
        state = State.STOPPING
        stateTime = 0f
    }

    /** Advance the machine by [dt] seconds and answer how to sound. */
    fun step(dt: Float, input: DriveInput): EngineFrame {
        // One-shot events are cleared every step, so each fires for a single frame.
        frame.blowOff = false
        frame.bang = 0f
        frame.starter = 0f
        stateTime += dt
        // sinceCatch stops counting once it passes NEVER (20 s). From then on the flare, coldness
        // and cold idle are settled, which is also what the starting value NEVER means before the
        // first catch.
        if (sinceCatch < NEVER) sinceCatch += dt

        // Pedal shaped by the character's pedal curve.
        val pedal = input.throttle.coerceIn(0f, 1f).pow(character.pedalCurve)
        // Rev blip: a forced spike on top of whatever the foot asks.
        val wanted = if (blipTimer > 0f) {
            blipTimer -= dt
            max(pedal, BLIP_THROTTLE)
        } else pedal
        // Engine load: rises faster than it falls, scaled by the
        // profile's inertia.
        val rate = if (wanted > load) LOAD_ATTACK_S else LOAD_RELEASE_S
        // smoothing() is exponential in dt, so the step size does not change the result: dt 0.01 s
        // against tau 0.05 s moves 18% of the way.
        load += (wanted - load) * smoothing(dt, rate * profile.inertia)
        // Slow load memory used by the overrun and kickdown logic.
        recentLoad += (load - recentLoad) * smoothing(dt, RECENT_LOAD_S)

        val rawSpeed = input.speedKmh
        // A NaN reading keeps speed unknown; the first real reading after it is taken as is, not
        // smoothed from NaN.
        speed = when {
            rawSpeed.isNaN() -> Float.NaN
            speed.isNaN() -> rawSpeed
            else -> speed + (rawSpeed - speed) * smoothing(dt, SPEED_SMOOTHING_S)
        }

        when (state) {
            State.OFF -> {
                rpm = 0f
                return idleFrame(running = false)
            }
            // Cranking falls through to the running frame below, so it reports running at the
            // crank rpm.
            State.CRANKING -> crank()
            State.STOPPING -> {
                // Spool-down with the fuel cut.
                rpm = max(0f, rpm - STOP_RPM_PER_S * dt / profile.inertia)
                boost += (0f - boost) * smoothing(dt, BOOST_RELEASE_S)
                if (rpm <= 0f) {
                    state = State.OFF
                    return idleFrame(running = false)
                }
                return idleFrame(running = true, fuelCut = true)
            }
            State.RUNNING -> run(dt, input.selector)
        }

        frame.running = true
        frame.rpm = rpm
        frame.load = if (cutTimer > 0f || limiterTimer > 0f) 0f
        else max(load, max(flare() * START_LOAD, coldness() * COLD_LOAD))
        frame.boost = boost
        frame.power = powerFraction()
        return frame
    }

    /** Cranking: the starter turns the engine at a fixed rpm until it catches. */
    private fun crank() {
        frame.starter = 1f
        rpm = CRANK_RPM
        frame.gear = gearShown(DriveSelector.UNKNOWN)
        frame.fuelCut = true
        frame.overrun = 0f
        if (stateTime >= CRANK_SECONDS) {
            state = State.RUNNING
            stateTime = 0f
            // sinceCatch = 0 starts the flare and the cold idle.
            sinceCatch = 0f
        }
    }

    /** 1.0 just after catching, for [FLARE_HOLD_S], then lazy decay. */
    private fun flare(): Float = when {
        sinceCatch < FLARE_HOLD_S -> 1f
        sinceCatch < NEVER -> exp(-(sinceCatch - FLARE_HOLD_S) / FLARE_FALL_S)
        else -> 0f
    }

    /** 1.0 when cold, near 0 when warm: feeds the idle and the frame load. */
    private fun coldness(): Float = if (sinceCatch >= NEVER) 0f else exp(-sinceCatch / COLD_IDLE_S)

    /**
     * The idle as the ECU sets it: high on a cold engine, settling to
     * the profile value once warm, hunting slightly meanwhile.
     */
    private fun coldIdle(idle: Float): Float {
        if (sinceCatch >= NEVER) return idle
        val cold = coldness()
        // With an 800 rpm idle, a fully cold engine asks 1160 rpm and hunts by ±1.2% at 0.9 Hz.
        val asking = idle * (1f + COLD_IDLE_RISE * cold)
        val hunt = 1f + HUNT * cold * sin(sinceCatch * HUNT_HZ * TWO_PI)
        return asking * hunt
    }

    private fun run(dt: Float, selector: DriveSelector) {
        val idle = profile.idleRpm * character.idle
        val redline = profile.redlineRpm
        val flare = flare()
        // Idle target, lifted by the start flare.
        val idleNow = coldIdle(idle).let { it + (maxOf(
            if (profile.startFlareRpm > 0f) profile.startFlareRpm else idle * 2f, it) - it) * flare }
        // Unknown speed always counts as standing. A drive gear counts as moving even at 0 km/h
        // and relies on the launch clutch and the idle floor.
        val moving = !speed.isNaN() && when (selector) {
            DriveSelector.DRIVE, DriveSelector.SPORT, DriveSelector.REVERSE -> true
            DriveSelector.UNKNOWN -> speed > MOVING_KMH
            DriveSelector.PARK, DriveSelector.NEUTRAL -> false
        }
        val target: Float
        var glide: Float
        if (!moving) {
            gear = 1
            // Full load aims 300 rpm past the redline so free revs reach the limiter instead of
            // settling just under it.
            target = idleNow + (redline + LIMITER_OVERSHOOT_RPM - idleNow) * load.pow(FREE_REV_CURVE)
            glide = (if (target > rpm) FREE_REV_RISE_S else FREE_REV_FALL_S) * profile.inertia
            // Just after the catch the revs rise faster.
            if (sinceCatch < FLARE_HOLD_S && target > rpm) glide = profile.inertia * CATCH_RISE_S
            frame.gear = gearShown(selector)
        } else {
            // Reverse holds gear 1, never auto-shifts, and is shown as -1.
            val sequential = selector == DriveSelector.REVERSE
            if (sequential) gear = 1
            // A new gear is chosen only after the previous shift has settled.
            if (shiftTimer <= 0f && !sequential) chooseGear()

            // ratios[gear] is rpm per km/h, so this is the rpm the wheels force.
            val wheelDriven = speed * ratios[gear]
            // With firstGearTopKmh 60 the clutch slips below 18 km/h; at 9 km/h the rpm is halfway
            // blended toward the wheels.
            target = if (gear == 1 && speed < profile.firstGearTopKmh * SLIP_FRACTION) {
                // Clutch during the launch: the engine can ride above the
                // wheels' rpm until they catch up.
                val clutched = load * LAUNCH_FRACTION * redline + idleNow
                val blend = (speed / (profile.firstGearTopKmh * SLIP_FRACTION)).coerceIn(0f, 1f)
                max(wheelDriven, clutched + (wheelDriven - clutched) * blend)
            } else max(wheelDriven, idleNow)
            // A shift disconnects: rpm stops following the wheels.
            glide = if (shiftTimer > 0f) profile.shiftSeconds * SHIFT_SETTLE else GEARED_S
            frame.gear = if (sequential) -1 else gear
        }

        val tau = glide * character.revResponse
        // Timers first, then the response, then the limiter: a landing
        // saturates at the redline even if it overshoots on the way up.
        shiftTimer = max(0f, shiftTimer - dt)
        cutTimer = max(0f, cutTimer - dt)
        limiterTimer = max(0f, limiterTimer - dt)
        // The limiter falls at a fixed 7000 rpm/s over inertia, ignoring the target.
        rpm = if (limiterTimer > 0f) rpm - LIMITER_DROP_RPM_PER_S * dt / profile.inertia
        else rpm + (target - rpm) * smoothing(dt, tau)
        if (rpm >= redline) {
            rpm = redline
            // Each hit cuts for 45 to 65 ms, so repeated hits are not evenly spaced.
            limiterTimer = LIMITER_CUT_S + random.nextFloat() * LIMITER_CUT_JITTER_S
        }
        // No stalling: never below a fraction of the idle.
        rpm = max(rpm, idle * STALL_FLOOR)
        updateBoost(dt)
        updateOverrun(dt)
        frame.fuelCut = limiterTimer > 0f || cutTimer > 0f
    }

    /** Decide whether the current speed asks for a different gear. */
    private fun chooseGear() {
        val redline = profile.redlineRpm
        val (up, down) = shiftPoints()
        val onGear = speed * ratios[gear]
        if (gear < profile.gears && onGear > up) {
            shift(gear + 1)
        } else if (gear > 1 && onGear < down && speed * ratios[gear - 1] < up * HUNT_MARGIN) {
            shift(gear - 1)
        } else if (gear > 1
            && load - recentLoad > KICKDOWN_STAB &&
            speed * ratios[gear - 1] < redline * KICKDOWN_ROOM
        ) {
            shift(gear - 1) // kickdown on a sudden load rise, if the lower gear has room
        }
    }

    private fun shift(to: Int) {
        val up = to > gear
        gear = to
        shiftTimer = profile.shiftSeconds * character.shiftTime
        if (up) {
            // Only upshifts cut fuel, for 60% of the shift time.
            cutTimer = shiftTimer * SHIFT_CUT_SHARE
            if (load > BANG_LOAD) {
                frame.bang = profile.tone.shiftBang * character.bang * load
            }
        } else if (load < OVERRUN_LOAD) {
            startOverrun(OVERRUN_BLIP_S)
        }
    }

    /**
     * The shift curve: rpm thresholds for upshifts and the downshift
     * floor, function of the character. Street shifts early and keeps
     * the rpm low; track shifts late and high.
     */
    private fun shiftPoints(): Pair<Float, Float> {
        val redline = profile.redlineRpm
        val (up0, down0) = when (character) {
            EngineCharacter.STREET ->
                lerp(2300f, 0.82f * redline, load.pow(1.2f)) to lerp(1200f, 0.38f * redline, load)
            EngineCharacter.SPORT ->
                lerp(3200f, 0.96f * redline, load.pow(0.9f)) to lerp(1800f, 0.50f * redline, load)
            EngineCharacter.TRACK ->
                lerp(0.6f * redline, 0.985f * redline, load.pow(0.6f)) to
                    lerp(0.35f * redline, 0.6f * redline, load)
        }
        val uped = up0.coerceIn(profile.idleRpm * 1.8f, redline * 0.985f)
        // The downshift is at most 60% of the upshift, which leaves a gap so the box does not
        // hunt.
        return uped to min(down0, uped * 0.6f)
    }

    private fun updateBoost(dt: Float) {
        val turbo = profile.tone.turbo
        if (turbo == null) {
            boost = 0f
            return
        }
        // Boost builds over a window of the rev range above BOOST_FROM.
        val redline = profile.redlineRpm
        // Boost builds between 22% and 57% of the redline, which is 1540 to 3990 rpm at a 7000
        // redline.
        val window = ((rpm - 0.22f * redline) / (redline * 0.35f)).coerceIn(0f, 1f)
        val window2 = smoothstep(window)
        // During a cut the pressure holds.
        val target = if (cutTimer > 0f) boost else window2 * load
        // Sequential turbos: the first one alone, then a sag while the
        // second one comes in.
        val ceiling = turbo.secondAtRpm.let { rpm ->
            when {
                // A secondAtRpm of 0 or less means a single turbo with no sag.
                rpm <= 0f -> 1f
                this.rpm < rpm - SEQUENTIAL_SAG_RPM -> 0.85f
                this.rpm < rpm -> 0.62f
                else -> 1f
            }
        }
        val aimed = target * ceiling
        val tauUp = if (aimed > boost) turbo.lagSeconds else BOOST_RELEASE_S
        // Blow-off only when lifting off under real boost.
        if (load > LIFT_FROM) blowOffArmed = true
        // Fires once per arming, and arming needs load above 0.30. Boost then drops to 60% before
        // the smoothing.
        if (blowOffArmed && boost > 0.4f && load < OVERRUN_LOAD) {
            frame.blowOff = true
            blowOffArmed = false
            boost *= 0.6f
        }
        boost += (aimed - boost) * smoothing(dt, tauUp)
    }

    private fun updateOverrun(dt: Float) {
        val redline = profile.redlineRpm
        if (load > 0.15f) overrunTimer = 0f
        // Lifting off after a recent pull, above a third of the redline,
        // starts an overrun burble.
        if (load < 0.08f && recentLoad > LIFT_FROM) {
            val gate = rpm > OVERRUN_FROM * redline
            // A held lift does not restart the burble; a new one starts only after the old one
            // runs out.
            if (gate && overrunTimer <= 0f) {
                // Higher revs, longer burble; in seconds, not frames.
                startOverrun(OVERRUN_BASE_S + OVERRUN_SPAN_S * rpm / redline)
            }
        }
        overrunTimer = max(0f, overrunTimer - dt)
        val heat = ((rpm - 0.22f * redline) / (redline * 0.6f)).coerceIn(0f, 1f)
        // Fades linearly from 1 to 0 over the burble, weighted by heat from 22% to 82% of the
        // redline.
        frame.overrun = if (overrunTimer > 0f) (overrunTimer / overrunLength) * heat * character.crackle else 0f
    }

    private var overrunLength = 1f

    private fun startOverrun(seconds: Float) {
        // Keeps the longer burble and restarts the fade from its full length.
        overrunTimer = max(overrunTimer, seconds)
        // The floor keeps the fade's division off zero.
        overrunLength = max(overrunTimer, 0.01f)
    }

    /**
     * Power at the current point: an inverted parabola over the revs
     * peaking at [PEAK_POWER_AT] of the redline, times load and the boost
     * available, zero during a cut.
     */
    private fun powerFraction(): Float {
        val x = (rpm / profile.redlineRpm).coerceIn(0f, 1f)
        val y = (x - PEAK_POWER_AT) / PEAK_POWER_AT
        // The curve is 0 at no revs, 0.75 at 44% of the redline and 0.98 at the redline.
        val curve = (1f - y.pow(2)).coerceIn(0f, 1f)
        // A turbo engine without boost gives 40% of its power.
        val boostMult = if (profile.tone.turbo != null) 0.4f + 0.6f * boost else 1f
        if (cutTimer > 0f || limiterTimer > 0f) return 0f
        return load * curve * boostMult
    }

    private fun idleFrame(running: Boolean, fuelCut: Boolean = false): EngineFrame {
        frame.running = running
        frame.rpm = rpm
        frame.load = 0f
        frame.boost = boost
        frame.fuelCut = fuelCut
        frame.gear = 0
        frame.overrun = 0f
        frame.power = 0f
        return frame
    }

    private fun gearShown(selector: DriveSelector): Int = when (selector) {
        DriveSelector.REVERSE -> -1
        DriveSelector.PARK -> -2
        else -> 0
    }

    private enum class State { OFF, CRANKING, RUNNING, STOPPING }

    /** The frame reused on every step. */
    private val frame = EngineFrame()

    private var state = State.OFF
    private var stateTime = 0f
    private var rpm = 0f
    private var gear = 1
    private var load = 0f
    private var recentLoad = 0f
    private var boost = 0f
    private var shiftTimer = 0f
    private var cutTimer = 0f
    private var limiterTimer = 0f
    private var overrunTimer = 0f
    private var blipTimer = 0f
    private var blowOffArmed = false
    private var speed = Float.NaN
    /**
     * NEVER here means no catch yet, so there is no flare and no cold idle.
     */
    private var sinceCatch = NEVER

    private var ratios: FloatArray = ratiosFor(profile)
    /**
     * Valid for 0 through profile.gears; 0 gives 0.
     */
    internal fun ratio(gear: Int): Float = ratios[gear]

    companion object {
        /** Per gear: the rpm per km/h, 0 = neutral. Uses the profile's gear
         *  ratios when given, else a geometric spread from first-gear top
         *  speed to top speed. */
        internal fun ratiosFor(profile: EngineProfile): FloatArray {
            val gears = profile.gears
            val picked = profile.gearRatios
            if (picked != null) {
                // First gear reaches the redline at firstGearTopKmh, and the others scale by their
                // ratio to the first. gearRatios needs at least gears entries.
                val top = profile.redlineRpm / (profile.firstGearTopKmh * 1f)
                return FloatArray(gears + 1) { if (it == 0) 0f else picked[it - 1] * top / picked[0] }
            }
            // Example: top 240 km/h, first gear 60 km/h and 5 gears give a step of about 1.41. At
            // a 7000 redline, first gear is 116.7 rpm per km/h and fifth is 29.2, so fifth reaches
            // the redline at 240 km/h.
            val spread = if (gears > 1) (profile.topSpeedKmh / profile.firstGearTopKmh).pow(1f / (gears - 1)) else 1f
            return FloatArray(gears + 1) { if (it == 0) 0f else profile.redlineRpm / (profile.firstGearTopKmh * spread.pow(it - 1)) }
        }

        private fun smoothing(dtSeconds: Float, tauSeconds: Float): Float =
            if (tauSeconds <= 0f) 1f else 1f - exp(-dtSeconds / tauSeconds)

        private fun lerp(a: Float, b: Float, t: Float): Float =
            a + (b - a) * t.coerceIn(0f, 1f)

        private fun smoothstep(x: Float): Float = x * x * (3f - 2f * x)
    }
}

private const val STALL_FLOOR = 0.9f
private const val SPEED_SMOOTHING_S = 0.12f
private const val KICKDOWN_ROOM = 0.85f
private const val KICKDOWN_STAB = 0.35f
private const val HUNT_MARGIN = 0.9f
private const val CATCH_RISE_S = 0.07f
private const val BOOST_RELEASE_S = 0.30f
private const val LIFT_FROM = 0.30f
private const val BLOW_OFF_KEEP = 0.6f
private const val BLOW_OFF_BOOST = 0.4f

private const val BANG_LOAD = 0.55f
private const val SHIFT_CUT_SHARE = 0.6f
private const val BOOST_FROM = 0.22f
private const val BOOST_SPAN = 0.35f
private const val BLIP_SECONDS = 0.2f
private const val BLIP_THROTTLE = 0.6f

private const val CRANK_RPM = 210f
private const val CRANK_SECONDS = 0.75f
private const val START_DONE_S = 20f
private const val NEVER = START_DONE_S
private const val TWO_PI = 6.2831855f
private const val HUNT_HZ = 0.9f
private const val HUNT = 0.012f
private const val MOVING_KMH = 1f
private const val SEQUENTIAL_SAG_RPM = 450f
private const val SEQUENTIAL_SAG = 0.62f
private const val SEQUENTIAL_ALONE = 0.85f
private const val PEAK_POWER_AT = 0.88f

private const val FLARE_FALL_S = 0.35f
private const val COLD_IDLE_S = 4f
private const val COLD_IDLE_RISE = 0.45f
private const val COLD_LOAD = 0.22f
private const val START_LOAD = 0.55f
private const val FREE_REV_RISE_S = 0.16f
private const val FREE_REV_FALL_S = 0.42f
private const val FREE_REV_CURVE = 1.25f
private const val LIMITER_OVERSHOOT_RPM = 300f
private const val STOP_RPM_PER_S = 1400f

private const val GEARED_S = 0.05f
private const val LAUNCH_FRACTION = 0.42f

private const val LOAD_ATTACK_S = 0.05f
private const val LOAD_RELEASE_S = 0.09f
private const val RECENT_LOAD_S = 0.30f
private const val OVERRUN_FROM = 0.33f
private const val OVERRUN_BASE_S = 0.6f
private const val OVERRUN_SPAN_S = 1.2f
private const val OVERRUN_BLIP_S = 0.5f
private const val OVERRUN_LOAD = 0.08f
private const val OVERRUN_CANCEL = 0.15f

private const val LIMITER_CUT_S = 0.045f
private const val LIMITER_CUT_JITTER_S = 0.02f

private const val FLARE_HOLD_S = 0.28f
private const val LIMITER_DROP_RPM_PER_S = 7000f
private const val SLIP_FRACTION = 0.30f
private const val SHIFT_SETTLE = 0.5f
