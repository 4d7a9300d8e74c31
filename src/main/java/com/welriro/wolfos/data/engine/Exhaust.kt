package com.welriro.wolfos.data.engine

/**
 * The exhaust system downstream of the header, up to the tips.
 */
class Exhaust(
    /** Front pipe, the header collector to the splice, in metres. */
    val frontM: Float = 1.2f,
    /** Front pipe diameter, mm. */
    val pipeMm: Float = 63f,
    /** None = the pipes never meet (true duals). */
    val crossover: Crossover = Crossover.NONE,
    /** Splice to the mufflers, in metres. */
    val midM: Float = 1.2f,
    /** Path-length offset between the two pipes, in metres. */
    val sideSkewM: Float = 0.15f,
    /** Muffler length, in metres. */
    val mufflerM: Float = 0.45f,
    /** Muffler expansion ratio. */
    val mufflerExpansion: Float = 8f,
    /** Muffler damping. */
    val mufflerDamping: Float = 0.5f,
    /** Both pipes share one muffler. */
    val sharedMuffler: Boolean = false,
    /** Valve bypass amount. */
    val valveBypass: Float = 1f,
    /** Engine speed at which the bypass valve opens. */
    val valveOpensRpm: Float = 0f,
    /** The bypass runs to its own tips. */
    val bypassOwnTips: Boolean = false,
    /** Tail pipe between the mufflers and the tips, in metres. */
    val tailM: Float = 0.3f,
    /** Number of tips. */
    val tips: Int = 1,
    /** Tip spread: 0 = centred, 1 = hard left and right. */
    val tipSpread: Float = 0.7f,
    /** Cat/resonator loss. */
    val catLoss: Float = 0.4f,
    /** Header and tail-pipe gas parameters. */
    val headerK: Float = 1050f,
    val tailK: Float = 650f,
    /** Exhaust back-pressure at the ports, in kPa. */
    val backPressureKpa: Float = 25f,
    /** How steep the exhaust pulse fronts are. */
    val steepening: Float = 1f,
    /** Turbulence level — broadband flow noise at the ports. */
    val flowNoise: Float = 0.3f,
    /** Cycle-to-cycle variation depth. */
    val jitter: Float = 0.3f,
)
