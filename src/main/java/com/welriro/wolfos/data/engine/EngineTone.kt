package com.welriro.wolfos.data.engine

/**
 * Everything the synthesiser needs to know to make a given engine sound like
 * itself.
 *
 * @property firing where each combustion fires within a cycle
 * @property cycleDegrees crank rotation between a cylinder repeating
 */
class EngineTone(
    val firing: FloatArray,
    val cycleDegrees: Float = 720f,
    // Which bank, 0 or 1, each combustion belongs to
    val banks: IntArray = IntArray(firing.size),
    val chamber: Chamber,
    val header: Header,
    val exhaust: Exhaust = Exhaust(),
    val intake: Intake = Intake(),
    val turbo: Turbo? = null,
    val combustion: Combustion = Combustion(),
    val mechanical: Mechanical = Mechanical(),
    val listener: Listener = Listener(),
    val crackle: Float = 0.3f,
    val shiftBang: Float = 0.3f,
    val gain: Float = 1f,
) {
    /**
     * These checks run at construction and throw IllegalArgumentException, so any existing tone
     * already keeps these rules.
     */
    init {
        // Refuse layouts that a real engine can not have.
        require(firing.isNotEmpty()) { "an engine fires at least once a cycle" }
        // The default banks is all zeros sized to firing, which passes both checks and puts every
        // combustion on bank 0.
        require(banks.size == firing.size) { "one bank, 0 or 1, per combustion" }
        require(banks.all { it == 0 || it == 1 }) { "one bank, 0 or 1, per combustion" }
        // Header arrays are indexed like firing, so entry i describes combustion i.
        require(header.primaryM.size == firing.size) { "one header primary per combustion" }
        require(header.collector.size == firing.size) { "one collector per combustion" }
        require(header.port.size == firing.size) { "one port per combustion" }
        // Primaries sharing a port must meet the same collector.
        for (i in header.port.indices)
            for (j in header.port.indices)
                if (header.port[i] == header.port[j]) {
                    require(header.collector[i] == header.collector[j]) {
                        "a port leads to one collector"
                    }
                }
        // Primaries sharing a collector must come from the same bank.
        for (i in header.collector.indices)
            for (j in header.collector.indices)
                if (header.collector[i] == header.collector[j]) {
                    require(banks[i] == banks[j]) {
                        "a collector takes one side's primaries"
                    }
                }
    }

    /** Whether any combustion belongs to the second bank. */
    val twoBanks: Boolean get() = 1 in banks
}

/** [n] firing angles spaced evenly over one [cycle] of crank degrees. */
fun evenFiring(n: Int, cycle: Float = 720f): FloatArray = FloatArray(n) { it * cycle / n }
