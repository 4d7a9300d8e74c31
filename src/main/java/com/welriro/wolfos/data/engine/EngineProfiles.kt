package com.welriro.wolfos.data.engine

/**
 * The engine catalogue.
 */
object EngineProfiles {

    /**
     * Every entry follows the same rules. gearRatios has gearCount entries. firingAngles,
     * lengthsM, collectorGroups and cylinderBanks (where given) each have one entry per cylinder,
     * six here. idleRpm < launchRpm < redlineRpm. A bore of 95.5 mm and a stroke of 88.4 mm give
     * about 633 cc per cylinder, or 3.8 L over six, which matches family. collectorGroups copies
     * cylinderBanks, and turboCount 2 matches TWIN_TURBO. The 0xFF… colour literals exceed the Int
     * range, so Kotlin types them as Long.
     */
    val GTR = EngineProfile(
        id = "nissan_gtr", label = "Nissan GT-R", family = "V6 · 3.8 L",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 565,
        idleRpm = 750f, redlineRpm = 7100f,
        gearCount = 6, firstGearTopKmh = 61f, topSpeedKmh = 315f,
        gearRatios = floatArrayOf(4.056f, 2.301f, 1.595f, 1.248f, 1.001f, 0.796f),
        massFactor = 1.05f, shiftTimeS = 0.15f, launchRpm = 1500f,
        accentColor = 0xFF9AA4AE,
        highFrequencyFloor = 0.45f,
        tone = EngineTone(
            firingAngles = evenFiring(6),
            cylinderBanks = intArrayOf(1, 0, 1, 0, 1, 0),
            chamber = Chamber(
                boreMm = 95.5f, strokeMm = 88.4f, rodMm = 165f,
                compressionRatio = 9f,
                intakeCloseDeg = 59f, intakeOpenDeg = 9f,
                exhaustCloseDeg = -5f, exhaustOpenDeg = 63f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.34f, 0.33f, 0.23f, 0.24f, 0.12f, 0.13f),
                collectorGroups = intArrayOf(1, 0, 1, 0, 1, 0),
                primaryDiamMm = 40f, collectorDiamMm = 55f,
            ),
            exhaust = Exhaust(
                backPressure = 1.4f, pipeDiamMm = 76f, crossover = Crossover.MERGE,
                mufflerVolume = 1.4f, crossoverMix = 0.4f, resonatorQ = 0.6f,
                pipeLengthM = 9f, catDamping = 0.55f,
                tipBrightness = 0.8f, valveOpenRpm = 3500f,
                popLevel = 0.3f, tipCount = 4, drone = 0.75f, mufflerLevel = 0.7f,
                cutoffHz = 1150f, resonanceHz = 650f, reverbMs = 30f,
                rasp = 0.6f, bodyLevel = 0.4f, rumble = 0.3f,
            ),
            intake = Intake(inductionMix = 0.3f, crackleLevel = 0.45f),
            turbo = Turbo(
                spoolStartRpm = 2800f, spoolEndRpm = 6500f,
                whistleLevel = 0.45f, blowOffLevel = 0.7f, whistleAtIdle = 0.12f,
                flutterLevel = 0.7f, whistlePitch = 1.0f, chuffLevel = 0.65f,
                turboCount = 2,
            ),
            combustion = Combustion(
                burnDurationDeg = 12f, cycleVariation = 0.04f,
                roughness = 0.08f, popLevel = 0.18f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.1f, intakePitchRatio = 0.4f,
                egtStart = 0.5f, egFactor = 31f,
            ),
            listener = Listener(subAtHighSide = 0.4f),
            highFreqMult = 0.1f, chargeBurstMult = 0.1f,
        ),
    )

    /**
     * These firing angles are written out by hand rather than built with evenFiring. The gaps
     * alternate 90° and 54° (0, 90, 144, 234 … 666, then 54° back to 720), so five of each add up
     * to one 720° cycle. Keep ten entries, one per cylinder, to match cylinderBanks, lengthsM and
     * collectorGroups. Collector groups here run 0 to 3 instead of following the banks.
     */
    val HURACAN = EngineProfile(
        id = "lamborghini_huracan", label = "Lamborghini Huracán",
        family = "V10 · 5.2 L",
        aspiration = Aspiration.NATURAL, horsepower = 640,
        idleRpm = 1000f, redlineRpm = 8500f,
        gearCount = 7, firstGearTopKmh = 70f, topSpeedKmh = 325f,
        gearRatios = floatArrayOf(15.332f, 10.193f, 7.713f, 6.086f, 4.789f, 3.842f, 3.312f),
        massFactor = 0.85f, shiftTimeS = 0.06f, launchRpm = 2400f,
        accentColor = 0xFF8DC63F,
        highFrequencyFloor = 0.75f,
        tone = EngineTone(
            firingAngles = floatArrayOf(0f, 90f, 144f, 234f, 288f, 378f, 432f, 522f, 576f, 666f),
            cylinderBanks = intArrayOf(1, 0, 1, 0, 1, 0, 1, 0, 1, 0),
            chamber = Chamber(
                boreMm = 84.5f, strokeMm = 92.8f, rodMm = 154f,
                compressionRatio = 12.7f,
                intakeCloseDeg = 55f, intakeOpenDeg = 15f,
                exhaustCloseDeg = 15f, exhaustOpenDeg = 55f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.30f, 0.31f, 0.33f, 0.34f, 0.38f, 0.37f, 0.27f, 0.28f, 0.42f, 0.40f),
                collectorGroups = intArrayOf(0, 2, 1, 3, 0, 2, 0, 2, 1, 3),
                primaryDiamMm = 40f, lengthSpread = 0.15f, collectorDiamMm = 55f,
            ),
            exhaust = Exhaust(
                backPressure = 1.0f, pipeDiamMm = 68f, crossover = Crossover.NONE,
                mufflerVolume = 0.6f, crossoverMix = 0.2f, resonatorQ = 0.45f,
                pipeLengthM = 6f, catDamping = 0.45f,
                tipBrightness = 1.0f,
                popLevel = 0.25f, tipCount = 1, drone = 0.25f, mufflerLevel = 0.4f,
                cutoffHz = 1150f, resonanceHz = 800f, reverbMs = 22f,
                rasp = 1.0f, bodyLevel = 0.35f, rumble = 0.12f,
            ),
            intake = Intake(
                inductionMix = 0.3f, crestInertiaConsume = 180f, crackleLevel = 0.55f,
            ),
            combustion = Combustion(
                burnDurationDeg = 14f, cycleVariation = 0.05f, misfireRate = 0.02f,
                roughness = 0.08f, popLevel = 0.1f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.15f, dynoScalingLevel = 0.05f,
                intakePitchRatio = 0.4f, egtStart = 0.1f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.3f),
            highFreqMult = 0.75f, chargeBurstMult = 0.6f,
        ),
    )

    /**
     * IntArray(12) { … } yields 1,0,1,0,… starting with 1 at index 0, the same pattern GTR spells
     * out literally. Collector groups follow a separate 0–3 pattern. valved is set without
     * valveOpenRpm, so that value comes from Exhaust's default. A bore of 95 mm and a stroke of
     * 76.4 mm give about 541 cc per cylinder, or 6.5 L over twelve.
     */
    val AVENTADOR = EngineProfile(
        id = "lamborghini_aventador", label = "Lamborghini Aventador SVJ",
        family = "V12 · 6.5 L",
        aspiration = Aspiration.NATURAL, horsepower = 770,
        idleRpm = 1000f, redlineRpm = 8700f,
        gearCount = 7, firstGearTopKmh = 76f, topSpeedKmh = 350f,
        gearRatios = floatArrayOf(3.909f, 2.438f, 1.81f, 1.458f, 1.185f, 0.967f, 0.844f),
        massFactor = 0.95f, shiftTimeS = 0.08f, launchRpm = 3000f,
        accentColor = 0xFFF5C400,
        highFrequencyFloor = 0.8f,
        tone = EngineTone(
            firingAngles = evenFiring(12),
            cylinderBanks = IntArray(12) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 95f, strokeMm = 76.4f, rodMm = 145f,
                compressionRatio = 11.8f,
                intakeCloseDeg = 60f, intakeOpenDeg = 20f,
                exhaustCloseDeg = 20f, exhaustOpenDeg = 60f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.42f, 0.40f, 0.38f, 0.44f, 0.41f, 0.43f,
                    0.37f, 0.45f, 0.39f, 0.41f, 0.43f, 0.38f),
                collectorGroups = intArrayOf(0, 3, 1, 2, 0, 3, 1, 2, 0, 3, 1, 2),
                primaryDiamMm = 42f, lengthSpread = 0.25f, collectorDiamMm = 55f,
            ),
            exhaust = Exhaust(
                backPressure = 0.8f, pipeDiamMm = 72f, crossover = Crossover.NONE,
                mufflerVolume = 0.3f, crossoverMix = 0.15f, resonatorQ = 0.4f,
                pipeLengthM = 5f, catDamping = 0.3f, valved = true,
                tipBrightness = 1.1f,
                popLevel = 0.15f, tipCount = 1, drone = 0.22f, mufflerLevel = 0.35f,
                cutoffHz = 1150f, resonanceHz = 850f, reverbMs = 18f,
                rasp = 1.1f, bodyLevel = 0.3f, rumble = 0.12f,
            ),
            intake = Intake(
                inductionMix = 0.3f, crestInertiaConsume = 220f, crackleLevel = 0.6f,
            ),
            combustion = Combustion(
                burnDurationDeg = 14f, cycleVariation = 0.04f, misfireRate = 0.015f,
                roughness = 0.06f, popLevel = 0.15f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.12f, intakePitchRatio = 0.35f, egtStart = 0.15f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.3f),
            highFreqMult = 0.6f, chargeBurstMult = 0.85f,
        ),
    )

    /**
     * Banks and collector groups are both built by the same IntArray(8) alternation starting at 1,
     * so they stay identical. straightThrough is set only here. valveOpenRpm 3000 lies between
     * idle and redline. A bore of 94 mm and a stroke of 81 mm give about 562 cc per cylinder, or
     * 4.5 L over eight.
     */
    val FERRARI_458 = EngineProfile(
        id = "ferrari_458", label = "Ferrari 458 Italia", family = "V8 · 4.5 L flat-plane",
        aspiration = Aspiration.NATURAL, horsepower = 562,
        idleRpm = 750f, redlineRpm = 9000f,
        gearCount = 7, firstGearTopKmh = 74f, topSpeedKmh = 325f,
        gearRatios = floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.84f, 0.69f),
        massFactor = 0.8f, shiftTimeS = 0.12f, launchRpm = 2200f,
        accentColor = 0xFFD40000,
        highFrequencyFloor = 0.85f,
        tone = EngineTone(
            firingAngles = evenFiring(8),
            cylinderBanks = IntArray(8) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 94f, strokeMm = 81f, rodMm = 160f,
                compressionRatio = 12.5f,
                intakeCloseDeg = 60f, intakeOpenDeg = 25f,
                exhaustCloseDeg = 25f, exhaustOpenDeg = 65f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.45f, 0.47f, 0.42f, 0.48f, 0.44f, 0.46f, 0.43f, 0.49f),
                collectorGroups = IntArray(8) { if (it % 2 == 0) 1 else 0 },
                primaryDiamMm = 42f, collectorDiamMm = 60f,
            ),
            exhaust = Exhaust(
                backPressure = 0.6f, pipeDiamMm = 60f, crossover = Crossover.NONE,
                mufflerVolume = 0.3f, crossoverMix = 0.15f, resonatorQ = 0.4f,
                pipeLengthM = 7f, catDamping = 0.5f,
                tipBrightness = 1.1f, valveOpenRpm = 3000f, straightThrough = true,
                popLevel = 0.2f, tipCount = 1, drone = 0.3f, mufflerLevel = 0.45f,
                cutoffHz = 1200f, resonanceHz = 850f, reverbMs = 20f,
                rasp = 1.1f, bodyLevel = 0.3f, rumble = 0.15f,
            ),
            intake = Intake(
                inductionMix = 0.25f, crestInertiaConsume = 200f, crackleLevel = 0.5f,
            ),
            combustion = Combustion(
                burnDurationDeg = 14f, cycleVariation = 0.04f,
                roughness = 0.06f, popLevel = 0.11f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.15f, dynoScalingLevel = 0.06f,
                intakePitchRatio = 0.4f, egtStart = 0.1f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.3f),
            highFreqMult = 0.3f, chargeBurstMult = 0.15f,
        ),
    )

    /**
     * rodMm is omitted, so Chamber's default applies. Banks and collector groups both start at 0
     * here, unlike GTR, which starts at 1. valveOpenRpm 4500 lies between idle 850 and redline
     * 9000. insteadOfAir is shared only with F1_V10. A bore of 102 mm and a stroke of 81.5 mm give
     * about 666 cc per cylinder, or 4.0 L over six.
     */
    val GT3 = EngineProfile(
        id = "porsche_911_gt3", label = "Porsche 911 GT3", family = "Flat-6 · 4.0 L",
        aspiration = Aspiration.NATURAL, horsepower = 502,
        idleRpm = 850f, redlineRpm = 9000f,
        gearCount = 7, firstGearTopKmh = 76f, topSpeedKmh = 318f,
        gearRatios = floatArrayOf(3.75f, 2.38f, 1.72f, 1.34f, 1.11f, 0.96f, 0.84f),
        massFactor = 0.8f, shiftTimeS = 0.09f, launchRpm = 1800f,
        accentColor = 0xFF2A6EBB,
        highFrequencyFloor = 0.7f,
        tone = EngineTone(
            firingAngles = evenFiring(6),
            cylinderBanks = intArrayOf(0, 1, 0, 1, 0, 1),
            chamber = Chamber(
                boreMm = 102f, strokeMm = 81.5f,
                compressionRatio = 13.3f,
                intakeCloseDeg = 60f, intakeOpenDeg = 20f,
                exhaustCloseDeg = 20f, exhaustOpenDeg = 60f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.38f, 0.40f, 0.35f, 0.42f, 0.37f, 0.39f),
                collectorGroups = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryDiamMm = 40f, collectorDiamMm = 58f,
            ),
            exhaust = Exhaust(
                backPressure = 0.7f, pipeDiamMm = 64f, crossover = Crossover.NONE,
                mufflerVolume = 0.3f, crossoverMix = 0.12f, resonatorQ = 0.45f,
                pipeLengthM = 7f, catDamping = 0.55f, valved = true,
                tipBrightness = 1.1f, valveOpenRpm = 4500f,
                popLevel = 0.2f, tipCount = 1, drone = 0.2f, mufflerLevel = 0.55f,
                cutoffHz = 1150f, resonanceHz = 800f, reverbMs = 22f,
                rasp = 1.1f, bodyLevel = 0.35f, rumble = 0.15f,
            ),
            intake = Intake(
                inductionMix = 0.2f, insteadOfAir = true,
                crestInertiaConsume = 220f, crackleLevel = 0.75f,
            ),
            combustion = Combustion(
                burnDurationDeg = 14f, cycleVariation = 0.04f,
                roughness = 0.06f, popLevel = 0.1f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.3f, dynoScalingLevel = 0.06f,
                intakePitchRatio = 0.45f, egtStart = 0.1f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.3f),
            highFreqMult = 0.3f, chargeBurstMult = 0.3f,
        ),
    )

    /**
     * The banks run 1,0,1,0,0,1,0,1 rather than simply alternating, and collectorGroups copies
     * that pattern, so keep the two identical when editing. Crossover H carries the highest
     * crossoverMix in the catalogue, 0.7. A bore of 93 mm and a stroke of 92.7 mm give about 630
     * cc per cylinder, or 5.0 L over eight.
     */
    val MUSTANG = EngineProfile(
        id = "ford_mustang_gt", label = "Ford Mustang GT", family = "V8 · 5.0 L cross-plane",
        aspiration = Aspiration.NATURAL, horsepower = 480,
        idleRpm = 650f, redlineRpm = 7500f,
        gearCount = 6, firstGearTopKmh = 80f, topSpeedKmh = 250f,
        gearRatios = floatArrayOf(3.237f, 2.104f, 1.422f, 1.0f, 0.814f, 0.622f),
        massFactor = 1.2f, shiftTimeS = 0.3f, launchRpm = 1650f,
        accentColor = 0xFF1E73BE,
        highFrequencyFloor = 0.25f,
        tone = EngineTone(
            firingAngles = evenFiring(8),
            cylinderBanks = intArrayOf(1, 0, 1, 0, 0, 1, 0, 1),
            chamber = Chamber(
                boreMm = 93f, strokeMm = 92.7f, rodMm = 150.7f,
                compressionRatio = 12f,
                intakeCloseDeg = 50f, intakeOpenDeg = 10f,
                exhaustCloseDeg = 5f, exhaustOpenDeg = 55f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.36f, 0.32f, 0.42f, 0.45f, 0.38f, 0.30f, 0.41f, 0.34f),
                collectorGroups = intArrayOf(1, 0, 1, 0, 0, 1, 0, 1),
                primaryDiamMm = 42f, collectorDiamMm = 60f,
            ),
            exhaust = Exhaust(
                backPressure = 1.5f, pipeDiamMm = 63f, crossover = Crossover.H,
                mufflerVolume = 1.6f, crossoverMix = 0.7f, resonatorQ = 0.5f,
                pipeLengthM = 8f, catDamping = 0.5f,
                tipBrightness = 1.0f,
                popLevel = 0.4f, tipCount = 2, drone = 0.85f, mufflerLevel = 0.45f,
                cutoffHz = 1000f, resonanceHz = 600f, reverbMs = 25f,
                rasp = 0.9f, bodyLevel = 0.35f, rumble = 0.5f,
            ),
            intake = Intake(
                inductionMix = 0.4f, crestInertiaConsume = 160f, crackleLevel = 0.3f,
            ),
            combustion = Combustion(
                burnDurationDeg = 12f, cycleVariation = 0.07f, misfireRate = 0.02f,
                roughness = 0.1f, popLevel = 0.22f, burbleLevel = 0.38f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.12f, dynoScalingLevel = 0.04f,
                intakePitchRatio = 0.45f, egtStart = 0.1f,
            ),
            listener = Listener(subAtHighSide = 0.35f),
            highFreqMult = 0.2f, chargeBurstMult = 0.25f,
        ),
    )

    /**
     * The banks run 1,0,1,1,0,1,0,0, and the collector groups 0–3 do not follow them. rodMm is
     * left to Chamber's default, as on GT3. turboCount 2 matches TWIN_TURBO. A bore of 83 mm and a
     * stroke of 92 mm give about 498 cc per cylinder, or 4.0 L over eight.
     */
    val AMG_GTR = EngineProfile(
        id = "mercedes_amg_gtr", label = "Mercedes-AMG GT R", family = "V8 · 4.0 L",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 577,
        idleRpm = 700f, redlineRpm = 7000f,
        gearCount = 7, firstGearTopKmh = 75f, topSpeedKmh = 318f,
        gearRatios = floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.84f, 0.69f),
        massFactor = 1.05f, shiftTimeS = 0.1f, launchRpm = 1900f,
        accentColor = 0xFF4A7A3A,
        highFrequencyFloor = 0.35f,
        tone = EngineTone(
            firingAngles = evenFiring(8),
            cylinderBanks = intArrayOf(1, 0, 1, 1, 0, 1, 0, 0),
            chamber = Chamber(
                boreMm = 83f, strokeMm = 92f,
                compressionRatio = 9.5f,
                intakeCloseDeg = 45f, intakeOpenDeg = 5f,
                exhaustCloseDeg = 5f, exhaustOpenDeg = 50f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.20f, 0.22f, 0.18f, 0.25f, 0.17f, 0.24f, 0.21f, 0.19f),
                collectorGroups = intArrayOf(0, 2, 1, 0, 3, 1, 2, 3),
                primaryDiamMm = 38f, lengthSpread = 0.08f, collectorDiamMm = 50f,
            ),
            exhaust = Exhaust(
                backPressure = 1.4f, pipeDiamMm = 70f, crossover = Crossover.NONE,
                mufflerVolume = 1.4f, crossoverMix = 0.45f, resonatorQ = 0.5f,
                pipeLengthM = 7f, catDamping = 0.5f, valved = true,
                tipBrightness = 1.0f,
                popLevel = 0.25f, tipCount = 1, drone = 0.3f, mufflerLevel = 0.65f,
                cutoffHz = 1150f, resonanceHz = 650f, reverbMs = 28f,
                rasp = 0.8f, bodyLevel = 0.4f, rumble = 0.45f,
            ),
            intake = Intake(inductionMix = 0.3f, crackleLevel = 0.25f),
            turbo = Turbo(
                spoolStartRpm = 2800f, spoolEndRpm = 8000f,
                whistleLevel = 0.2f, blowOffLevel = 0.3f, whistleAtIdle = 0.15f,
                flutterLevel = 0.45f, whistlePitch = 1.35f, chuffLevel = 0.5f,
                turboCount = 2,
            ),
            combustion = Combustion(
                burnDurationDeg = 10f, cycleVariation = 0.06f,
                roughness = 0.09f, popLevel = 0.16f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.1f, dynoScalingLevel = 0.06f,
                intakePitchRatio = 0.45f, egtStart = 0.12f,
            ),
            listener = Listener(subAtHighSide = 0.4f),
            highFreqMult = 0.9f, chargeBurstMult = 0.6f,
        ),
    )

    /**
     * cylinderBanks, crossover and crossoverMix are left to their defaults, as on RS3.
     * sequentialSwitchRpm 4000 sits inside the 3200–8500 spool range. A bore and stroke of 86 × 86
     * mm give about 500 cc per cylinder, or 3.0 L over six.
     */
    val SUPRA = EngineProfile(
        id = "toyota_supra_a80", label = "Toyota Supra A80", family = "Inline-6 · 3.0 L 2JZ",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 320,
        idleRpm = 650f, redlineRpm = 7000f,
        gearCount = 6, firstGearTopKmh = 66f, topSpeedKmh = 250f,
        gearRatios = floatArrayOf(3.827f, 2.36f, 1.685f, 1.312f, 1.0f, 0.793f),
        massFactor = 1.1f, shiftTimeS = 0.35f, launchRpm = 1300f,
        accentColor = 0xFFE2571E,
        highFrequencyFloor = 0.5f,
        tone = EngineTone(
            firingAngles = evenFiring(6),
            chamber = Chamber(
                boreMm = 86f, strokeMm = 86f, rodMm = 142f,
                compressionRatio = 8.5f,
                intakeCloseDeg = 50f, intakeOpenDeg = 6f,
                exhaustCloseDeg = 2f, exhaustOpenDeg = 42f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.32f, 0.22f, 0.18f, 0.33f, 0.25f, 0.27f),
                collectorGroups = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryDiamMm = 40f, lengthSpread = 0.2f, collectorDiamMm = 50f,
            ),
            exhaust = Exhaust(
                backPressure = 1.6f, pipeDiamMm = 60f,
                mufflerVolume = 1.6f, resonatorQ = 0.6f,
                pipeLengthM = 10f, catDamping = 0.7f,
                tipBrightness = 0.8f,
                popLevel = 0.3f, tipCount = 1, drone = 0.45f, mufflerLevel = 0.65f,
                cutoffHz = 1100f, resonanceHz = 600f, reverbMs = 32f,
                rasp = 0.6f, bodyLevel = 0.35f, rumble = 0.23f,
            ),
            intake = Intake(inductionMix = 0.35f, crackleLevel = 0.4f),
            turbo = Turbo(
                spoolStartRpm = 3200f, spoolEndRpm = 8500f,
                whistleLevel = 0.75f, blowOffLevel = 0.6f, whistleAtIdle = 0.15f,
                flutterLevel = 0.8f, whistlePitch = 0.8f, chuffLevel = 0.6f,
                turboCount = 2, sequentialSwitchRpm = 4000f,
            ),
            combustion = Combustion(
                burnDurationDeg = 12f, cycleVariation = 0.03f, misfireRate = 0.015f,
                roughness = 0.05f, popLevel = 0.17f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.1f, intakePitchRatio = 0.35f, egtStart = 0.12f,
            ),
            listener = Listener(subAtHighSide = 0.45f),
            highFreqMult = 0.1f, chargeBurstMult = 0.1f,
        ),
    )

    /**
     * This is the only rotary entry. Its chamber is sized by wankelChamberCc with isWankel set,
     * rather than by bore, stroke and rod. Both evenFiring and cycleDegrees are given 1080, so
     * change them together. Two chambers of 654 cc give 1308 cc, the 1.3 L in family. All six
     * primaries share collector group 0, since IntArray(6) is all zeros, and are split only by
     * pulseGroups, which alternate 0 and 1. cycleFloorRatio is 0 here, the lowest in the
     * catalogue.
     */
    val RX7 = EngineProfile(
        id = "mazda_rx7_fd", label = "Mazda RX-7 FD", family = "Twin-rotor · 1.3 L 13B",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 276,
        idleRpm = 750f, redlineRpm = 8000f,
        gearCount = 5, firstGearTopKmh = 65f, topSpeedKmh = 252f,
        gearRatios = floatArrayOf(3.483f, 2.015f, 1.391f, 1.0f, 0.719f),
        massFactor = 0.75f, shiftTimeS = 0.35f, launchRpm = 1600f,
        accentColor = 0xFFC8102E,
        highFrequencyFloor = 0.65f,
        tone = EngineTone(
            // Rotary: the firing pattern spans a 1080° cycle instead of 720°.
            firingAngles = evenFiring(6, 1080f),
            cycleDegrees = 1080f,
            chamber = Chamber(
                wankelChamberCc = 654f,
                compressionRatio = 9f,
                intakeCloseDeg = 75f, intakeOpenDeg = 48f,
                exhaustCloseDeg = -45f, exhaustOpenDeg = 50f,
                intakePortOverlapDeg = 10f, exhaustPortOverlapDeg = 8f,
                isWankel = true,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.30f, 0.33f, 0.30f, 0.33f, 0.30f, 0.33f),
                collectorGroups = IntArray(6),
                pulseGroups = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryDiamMm = 50f, collectorDiamMm = 60f,
            ),
            exhaust = Exhaust(
                backPressure = 1.6f, pipeDiamMm = 64f,
                mufflerVolume = 1.4f, resonatorQ = 0.55f,
                pipeLengthM = 9f, catDamping = 0.65f,
                tipBrightness = 0.6f,
                popLevel = 0.3f, tipCount = 1, drone = 0.35f, mufflerLevel = 0.65f,
                cutoffHz = 1250f, resonanceHz = 750f, reverbMs = 30f,
                rasp = 0.9f, bodyLevel = 0.4f, rumble = 0.2f,
            ),
            intake = Intake(inductionMix = 0.35f, crackleLevel = 0.3f),
            turbo = Turbo(
                spoolStartRpm = 3500f, spoolEndRpm = 8500f,
                whistleLevel = 0.4f, blowOffLevel = 0.4f, whistleAtIdle = 0.15f,
                flutterLevel = 0.6f, whistlePitch = 0.7f, chuffLevel = 0.6f,
                turboCount = 2,
            ),
            combustion = Combustion(
                burnDurationDeg = 5f, ignitionAdvanceDeg = 80f,
                cycleVariation = 0.05f, misfireRate = 0.02f,
                roughness = 0.05f, afterfireLevel = 0.02f,
                popLevel = 0.09f, burbleLevel = 0.4f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0f, intakePitchRatio = 0.3f, egtStart = 0.15f,
            ),
            listener = Listener(subAtHighSide = 0.4f),
            highFreqMult = 0.35f, chargeBurstMult = 0.3f,
        ),
    )

    /**
     * This is the only single-TURBO entry, with turboCount 1. All five primaries share collector
     * group 0, since IntArray(5) is all zeros. cylinderBanks, crossover and crossoverMix take
     * their defaults. A bore of 82.5 mm and a stroke of 92.8 mm give about 496 cc per cylinder, or
     * 2.5 L over five.
     */
    val RS3 = EngineProfile(
        id = "audi_rs3", label = "Audi RS 3", family = "Inline-5 · 2.5 L",
        aspiration = Aspiration.TURBO, horsepower = 400,
        idleRpm = 720f, redlineRpm = 7000f,
        gearCount = 7, firstGearTopKmh = 58f, topSpeedKmh = 290f,
        gearRatios = floatArrayOf(3.56f, 2.53f, 1.68f, 1.25f, 1.02f, 0.83f, 0.68f),
        massFactor = 0.95f, shiftTimeS = 0.1f, launchRpm = 1500f,
        accentColor = 0xFF3F8F4E,
        highFrequencyFloor = 0.5f,
        tone = EngineTone(
            firingAngles = evenFiring(5),
            chamber = Chamber(
                boreMm = 82.5f, strokeMm = 92.8f, rodMm = 144f,
                compressionRatio = 10f,
                intakeCloseDeg = 60f, intakeOpenDeg = 30f,
                exhaustCloseDeg = 5f, exhaustOpenDeg = 10f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.35f, 0.25f, 0.25f, 0.35f, 0.15f),
                collectorGroups = IntArray(5),
                primaryDiamMm = 38f, collectorDiamMm = 55f,
            ),
            exhaust = Exhaust(
                backPressure = 1.2f, pipeDiamMm = 65f,
                mufflerVolume = 1.6f, resonatorQ = 0.55f,
                pipeLengthM = 9f, catDamping = 0.6f,
                tipBrightness = 1.0f,
                popLevel = 0.35f, tipCount = 2, drone = 0.85f, mufflerLevel = 0.7f,
                cutoffHz = 1150f, resonanceHz = 650f, reverbMs = 30f,
                rasp = 0.9f, bodyLevel = 0.35f, rumble = 0.3f,
            ),
            intake = Intake(inductionMix = 0.3f, crackleLevel = 0.25f),
            turbo = Turbo(
                spoolStartRpm = 3000f, spoolEndRpm = 9000f,
                whistleLevel = 0.3f, blowOffLevel = 0.35f, whistleAtIdle = 0.15f,
                flutterLevel = 0.5f, whistlePitch = 1.5f, chuffLevel = 0.55f,
                turboCount = 1,
            ),
            combustion = Combustion(
                burnDurationDeg = 10f, cycleVariation = 0.05f,
                roughness = 0.09f, popLevel = 0.14f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.1f, dynoScalingLevel = 0.06f,
                intakePitchRatio = 0.45f, egtStart = 0.1f,
            ),
            listener = Listener(subAtHighSide = 0.45f),
            highFreqMult = 0.75f, chargeBurstMult = 0.5f,
        ),
    )

    /**
     * Idle 4500, launch 7000 and redline 19000 rpm sit far above every other entry.
     * highFrequencyFloor 1.0 is the top of the catalogue. mufflerLevel and catDamping are 0, and
     * pullSuckLevel is set only here. A bore of 97 mm and a stroke of 40.5 mm give about 299 cc
     * per cylinder, or 3.0 L over ten. collectorGroups copies cylinderBanks.
     */
    val F1_V10 = EngineProfile(
        id = "f1_v10_2004", label = "Formula 1 V10 (2004)",
        family = "V10 · 3.0 L", aspiration = Aspiration.NATURAL,
        horsepower = 950, idleRpm = 4500f, redlineRpm = 19000f,
        gearCount = 7, firstGearTopKmh = 115f, topSpeedKmh = 365f,
        gearRatios = floatArrayOf(3.25f, 2.19f, 1.73f, 1.45f, 1.26f, 1.13f, 1.02f),
        massFactor = 0.4f, shiftTimeS = 0.04f, launchRpm = 7000f,
        accentColor = 0xFFE10600,
        highFrequencyFloor = 1.0f,
        tone = EngineTone(
            firingAngles = evenFiring(10),
            cylinderBanks = IntArray(10) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 97f, strokeMm = 40.5f, rodMm = 103f,
                compressionRatio = 13f,
                intakeCloseDeg = 64f, intakeOpenDeg = 19f,
                exhaustCloseDeg = 19f, exhaustOpenDeg = 64f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.60f, 0.61f, 0.60f, 0.59f, 0.61f, 0.60f, 0.59f, 0.61f, 0.60f, 0.60f),
                collectorGroups = IntArray(10) { if (it % 2 == 0) 1 else 0 },
                primaryDiamMm = 42f, collectorDiamMm = 70f,
            ),
            exhaust = Exhaust(
                backPressure = 0.3f, pipeDiamMm = 70f, crossover = Crossover.NONE,
                mufflerVolume = 0.1f, crossoverMix = 0.05f, resonatorQ = 0.05f,
                pipeLengthM = 1f, catDamping = 0f,
                tipBrightness = 1.0f,
                popLevel = 0.25f, tipCount = 1, drone = 0.35f, mufflerLevel = 0f,
                cutoffHz = 1300f, resonanceHz = 1150f, reverbMs = 5f,
                rasp = 1.3f, bodyLevel = 0.3f, rumble = 0.1f,
            ),
            intake = Intake(
                inductionMix = 0.15f, insteadOfAir = true,
                crestInertiaConsume = 250f, crackleLevel = 0.6f,
            ),
            combustion = Combustion(
                burnDurationDeg = 25f, ignitionAdvanceDeg = 45f,
                cycleVariation = 0.12f, misfireRate = 0.02f,
                roughness = 0.05f, afterfireLevel = 0.08f,
                popLevel = 0.03f, burbleLevel = 0.55f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.3f, intakePitchRatio = 0.5f,
                egtStart = 0.7f, egFactor = 23f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.15f),
            highFreqMult = 0.15f, chargeBurstMult = 0.25f, pullSuckLevel = 0.9f,
        ),
    )

    /**
     * This is the only QUAD_TURBO entry, with turboCount 4. sequentialSwitchRpm 3800 sits inside
     * the 2500–7000 spool range. Each per-cylinder array holds 16 entries, and collectorGroups
     * copies the irregular cylinderBanks pattern, so edit the two together. A bore and stroke of
     * 86 × 86 mm give about 500 cc per cylinder, or 8.0 L over sixteen.
     */
    val CHIRON = EngineProfile(
        id = "bugatti_chiron", label = "Bugatti Chiron", family = "W16 · 8.0 L",
        aspiration = Aspiration.QUAD_TURBO, horsepower = 1500,
        idleRpm = 650f, redlineRpm = 6800f,
        gearCount = 7, firstGearTopKmh = 113f, topSpeedKmh = 420f,
        gearRatios = floatArrayOf(3.18f, 2.26f, 1.67f, 1.29f, 1.06f, 0.88f, 0.79f),
        massFactor = 1.4f, shiftTimeS = 0.12f, launchRpm = 1500f,
        accentColor = 0xFF1D3F8F,
        highFrequencyFloor = 0.2f,
        tone = EngineTone(
            firingAngles = evenFiring(16),
            cylinderBanks = intArrayOf(0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1),
            chamber = Chamber(
                boreMm = 86f, strokeMm = 86f, rodMm = 140f,
                compressionRatio = 9f,
                intakeCloseDeg = 50f, intakeOpenDeg = 10f,
                exhaustCloseDeg = 5f, exhaustOpenDeg = 55f,
            ),
            header = Header(
                lengthsM = floatArrayOf(0.18f, 0.24f, 0.17f, 0.26f, 0.21f, 0.15f,
                    0.28f, 0.20f, 0.23f, 0.19f, 0.27f, 0.16f, 0.22f, 0.25f, 0.18f, 0.29f),
                collectorGroups = intArrayOf(0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1),
                primaryDiamMm = 38f, collectorDiamMm = 70f,
            ),
            exhaust = Exhaust(
                backPressure = 0.9f, pipeDiamMm = 90f, crossover = Crossover.NONE,
                mufflerVolume = 0.5f, crossoverMix = 0.3f, resonatorQ = 0.7f,
                pipeLengthM = 10f, catDamping = 0.88f, valved = true,
                tipBrightness = 0.6f,
                popLevel = 0.3f, tipCount = 2, drone = 0.35f, mufflerLevel = 0.8f,
                cutoffHz = 1100f, resonanceHz = 650f, reverbMs = 35f,
                rasp = 0.2f, bodyLevel = 0.3f, rumble = 0.2f,
            ),
            intake = Intake(
                inductionMix = 0.3f, crestInertiaConsume = 240f, crackleLevel = 0.45f,
            ),
            turbo = Turbo(
                spoolStartRpm = 2500f, spoolEndRpm = 7000f,
                whistleLevel = 0.35f, blowOffLevel = 0.9f, whistleAtIdle = 0.3f,
                flutterLevel = 0.8f, whistlePitch = 1.9f, chuffLevel = 0.75f,
                turboCount = 4, sequentialSwitchRpm = 3800f,
            ),
            combustion = Combustion(
                burnDurationDeg = 10f, cycleVariation = 0.04f, misfireRate = 0.015f,
                roughness = 0.06f, popLevel = 0.3f, burbleLevel = 0.38f,
            ),
            mechanical = Mechanical(
                cycleFloorRatio = 0.08f, dynoScalingLevel = 0.04f,
                intakePitchRatio = 0.35f, egtStart = 0.15f,
            ),
            listener = Listener(subHeadroom = true, subAtHighSide = 0.6f),
            highFreqMult = 0.05f, chargeBurstMult = 0.15f,
        ),
    )

    /**
     * A profile declared above but left out of this list is never returned by byId. Object
     * properties initialise in declaration order, so ALL and DEFAULT must stay below the profiles
     * they reference. Every id is distinct. If one were duplicated, byId would return the earlier
     * entry in this list.
     */
    val ALL: List<EngineProfile> = listOf(
        GTR, HURACAN, AVENTADOR, FERRARI_458, GT3,
        MUSTANG, AMG_GTR, SUPRA, RX7, RS3, F1_V10, CHIRON,
    )

    /**
     * byId returns this for any id not found in ALL, so it must be one of the listed profiles. GTR
     * is also the first entry of ALL.
     */
    val DEFAULT: EngineProfile = GTR

    /** Looks up a profile by id, falling back to [DEFAULT] when none matches. */
    fun byId(id: String): EngineProfile = ALL.firstOrNull { it.id == id } ?: DEFAULT
}
