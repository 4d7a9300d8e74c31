package com.welriro.wolfos.data.engine

/**
 * The engine catalogue.
 */
object EngineProfiles {

    /**
     * Every entry follows the same rules. gearRatios has gears entries. firing,
     * primaryM, collector and banks (where given) each have one entry per cylinder,
     * six here. idleRpm < startFlareRpm < redlineRpm. A bore of 95.5 mm and a stroke of 88.4 mm give
     * about 633 cc per cylinder, or 3.8 L over six, which matches engine. collector copies
     * banks, and count 2 matches TWIN_TURBO. The 0xFF… colour literals exceed the Int
     * range, so Kotlin types them as Long.
     */
    val GTR = EngineProfile(
        id = "nissan_gtr", name = "Nissan GT-R", engine = "V6 · 3.8 L",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 565,
        idleRpm = 750f, redlineRpm = 7100f,
        gears = 6, firstGearTopKmh = 61f, topSpeedKmh = 315f,
        gearRatios = floatArrayOf(4.056f, 2.301f, 1.595f, 1.248f, 1.001f, 0.796f),
        inertia = 1.05f, shiftSeconds = 0.15f, startFlareRpm = 1500f,
        paint = 0xFF9AA4AE,
        pitch = 0.45f,
        tone = EngineTone(
            firing = evenFiring(6),
            banks = intArrayOf(1, 0, 1, 0, 1, 0),
            chamber = Chamber(
                boreMm = 95.5f, strokeMm = 88.4f, rodMm = 165f,
                compression = 9f,
                intakeClosesAbdc = 59f, intakeOpensBtdc = 9f,
                exhaustClosesAtdc = -5f, exhaustOpensBbdc = 63f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.34f, 0.33f, 0.23f, 0.24f, 0.12f, 0.13f),
                collector = intArrayOf(1, 0, 1, 0, 1, 0),
                primaryMm = 40f, collectorMm = 55f,
            ),
            exhaust = Exhaust(
                pipeMm = 76f, crossover = Crossover.MERGE,
                catLoss = 0.55f,
                valveOpensRpm = 3500f,
                tips = 4,
            ),
            intake = Intake(level = 0.3f),
            turbo = Turbo(
                whistle = 0.45f, blowOff = 0.7f,
                flutter = true, whistleLowHz = 2000f, whistleHighHz = 8000f, whoosh = 0.65f,
                count = 2,
            ),
            combustion = Combustion(
                burnDeg = 12f, scatter = 0.04f,
                roughIdle = 0.08f,
            ),
        ),
    )

    /**
     * These firing angles are written out by hand rather than built with evenFiring. The gaps
     * alternate 90° and 54° (0, 90, 144, 234 … 666, then 54° back to 720), so five of each add up
     * to one 720° cycle. Keep ten entries, one per cylinder, to match banks, primaryM and
     * collector. Collector groups here run 0 to 3 instead of following the banks.
     */
    val HURACAN = EngineProfile(
        id = "lamborghini_huracan", name = "Lamborghini Huracán",
        engine = "V10 · 5.2 L",
        aspiration = Aspiration.NATURAL, horsepower = 640,
        idleRpm = 1000f, redlineRpm = 8500f,
        gears = 7, firstGearTopKmh = 70f, topSpeedKmh = 325f,
        gearRatios = floatArrayOf(15.332f, 10.193f, 7.713f, 6.086f, 4.789f, 3.842f, 3.312f),
        inertia = 0.85f, shiftSeconds = 0.06f, startFlareRpm = 2400f,
        paint = 0xFF8DC63F,
        pitch = 0.75f,
        tone = EngineTone(
            firing = floatArrayOf(0f, 90f, 144f, 234f, 288f, 378f, 432f, 522f, 576f, 666f),
            banks = intArrayOf(1, 0, 1, 0, 1, 0, 1, 0, 1, 0),
            chamber = Chamber(
                boreMm = 84.5f, strokeMm = 92.8f, rodMm = 154f,
                compression = 12.7f,
                intakeClosesAbdc = 55f, intakeOpensBtdc = 15f,
                exhaustClosesAtdc = 15f, exhaustOpensBbdc = 55f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.30f, 0.31f, 0.33f, 0.34f, 0.38f, 0.37f, 0.27f, 0.28f, 0.42f, 0.40f),
                collector = intArrayOf(0, 2, 1, 3, 0, 2, 0, 2, 1, 3),
                primaryMm = 40f, collectorMm = 55f,
            ),
            exhaust = Exhaust(
                pipeMm = 68f, crossover = Crossover.NONE,
                catLoss = 0.45f,
                tips = 1,
            ),
            intake = Intake(
                level = 0.3f,
            ),
            combustion = Combustion(
                burnDeg = 14f, scatter = 0.05f, idleMisfire = 0.02f,
                roughIdle = 0.08f,
            ),
        ),
    )

    /**
     * IntArray(12) { … } yields 1,0,1,0,… starting with 1 at index 0, the same pattern GTR spells
     * out literally. Collector groups follow a separate 0–3 pattern. valveOpensRpm is omitted,
     * so Exhaust's default applies. A bore of 95 mm and a stroke of 76.4 mm give about 541 cc per
     * cylinder, or 6.5 L over twelve.
     */
    val AVENTADOR = EngineProfile(
        id = "lamborghini_aventador", name = "Lamborghini Aventador SVJ",
        engine = "V12 · 6.5 L",
        aspiration = Aspiration.NATURAL, horsepower = 770,
        idleRpm = 1000f, redlineRpm = 8700f,
        gears = 7, firstGearTopKmh = 76f, topSpeedKmh = 350f,
        gearRatios = floatArrayOf(3.909f, 2.438f, 1.81f, 1.458f, 1.185f, 0.967f, 0.844f),
        inertia = 0.95f, shiftSeconds = 0.08f, startFlareRpm = 3000f,
        paint = 0xFFF5C400,
        pitch = 0.8f,
        tone = EngineTone(
            firing = evenFiring(12),
            banks = IntArray(12) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 95f, strokeMm = 76.4f, rodMm = 145f,
                compression = 11.8f,
                intakeClosesAbdc = 60f, intakeOpensBtdc = 20f,
                exhaustClosesAtdc = 20f, exhaustOpensBbdc = 60f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.42f, 0.40f, 0.38f, 0.44f, 0.41f, 0.43f,
                    0.37f, 0.45f, 0.39f, 0.41f, 0.43f, 0.38f),
                collector = intArrayOf(0, 3, 1, 2, 0, 3, 1, 2, 0, 3, 1, 2),
                primaryMm = 42f, collectorMm = 55f,
            ),
            exhaust = Exhaust(
                pipeMm = 72f, crossover = Crossover.NONE,
                catLoss = 0.3f,
                tips = 1,
            ),
            intake = Intake(
                level = 0.3f,
            ),
            combustion = Combustion(
                burnDeg = 14f, scatter = 0.04f, idleMisfire = 0.015f,
                roughIdle = 0.06f,
            ),
        ),
    )

    /**
     * Banks and collector groups are both built by the same IntArray(8) alternation starting at 1,
     * so they stay identical. valveOpensRpm 3000 lies between idle and redline. A bore of 94 mm
     * and a stroke of 81 mm give about 562 cc per cylinder, or 4.5 L over eight.
     */
    val FERRARI_458 = EngineProfile(
        id = "ferrari_458", name = "Ferrari 458 Italia", engine = "V8 · 4.5 L flat-plane",
        aspiration = Aspiration.NATURAL, horsepower = 562,
        idleRpm = 750f, redlineRpm = 9000f,
        gears = 7, firstGearTopKmh = 74f, topSpeedKmh = 325f,
        gearRatios = floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.84f, 0.69f),
        inertia = 0.8f, shiftSeconds = 0.12f, startFlareRpm = 2200f,
        paint = 0xFFD40000,
        pitch = 0.85f,
        tone = EngineTone(
            firing = evenFiring(8),
            banks = IntArray(8) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 94f, strokeMm = 81f, rodMm = 160f,
                compression = 12.5f,
                intakeClosesAbdc = 60f, intakeOpensBtdc = 25f,
                exhaustClosesAtdc = 25f, exhaustOpensBbdc = 65f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.45f, 0.47f, 0.42f, 0.48f, 0.44f, 0.46f, 0.43f, 0.49f),
                collector = IntArray(8) { if (it % 2 == 0) 1 else 0 },
                primaryMm = 42f, collectorMm = 60f,
            ),
            exhaust = Exhaust(
                pipeMm = 60f, crossover = Crossover.NONE,
                catLoss = 0.5f,
                valveOpensRpm = 3000f,
                tips = 1,
            ),
            intake = Intake(
                level = 0.25f,
            ),
            combustion = Combustion(
                burnDeg = 14f, scatter = 0.04f,
                roughIdle = 0.06f,
            ),
        ),
    )

    /**
     * rodMm is omitted, so Chamber's default applies. Banks and collector groups both start at 0
     * here, unlike GTR, which starts at 1. valveOpensRpm 4500 lies between idle 850 and redline
     * 9000. A bore of 102 mm and a stroke of 81.5 mm give about 666 cc per cylinder, or 4.0 L
     * over six.
     */
    val GT3 = EngineProfile(
        id = "porsche_911_gt3", name = "Porsche 911 GT3", engine = "Flat-6 · 4.0 L",
        aspiration = Aspiration.NATURAL, horsepower = 502,
        idleRpm = 850f, redlineRpm = 9000f,
        gears = 7, firstGearTopKmh = 76f, topSpeedKmh = 318f,
        gearRatios = floatArrayOf(3.75f, 2.38f, 1.72f, 1.34f, 1.11f, 0.96f, 0.84f),
        inertia = 0.8f, shiftSeconds = 0.09f, startFlareRpm = 1800f,
        paint = 0xFF2A6EBB,
        pitch = 0.7f,
        tone = EngineTone(
            firing = evenFiring(6),
            banks = intArrayOf(0, 1, 0, 1, 0, 1),
            chamber = Chamber(
                boreMm = 102f, strokeMm = 81.5f,
                compression = 13.3f,
                intakeClosesAbdc = 60f, intakeOpensBtdc = 20f,
                exhaustClosesAtdc = 20f, exhaustOpensBbdc = 60f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.38f, 0.40f, 0.35f, 0.42f, 0.37f, 0.39f),
                collector = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryMm = 40f, collectorMm = 58f,
            ),
            exhaust = Exhaust(
                pipeMm = 64f, crossover = Crossover.NONE,
                catLoss = 0.55f,
                valveOpensRpm = 4500f,
                tips = 1,
            ),
            intake = Intake(
                level = 0.2f,
            ),
            combustion = Combustion(
                burnDeg = 14f, scatter = 0.04f,
                roughIdle = 0.06f,
            ),
        ),
    )

    /**
     * The banks run 1,0,1,0,0,1,0,1 rather than simply alternating, and collector copies
     * that pattern, so keep the two identical when editing. Crossover H is used by no other
     * entry. A bore of 93 mm and a stroke of 92.7 mm give about 630
     * cc per cylinder, or 5.0 L over eight.
     */
    val MUSTANG = EngineProfile(
        id = "ford_mustang_gt", name = "Ford Mustang GT", engine = "V8 · 5.0 L cross-plane",
        aspiration = Aspiration.NATURAL, horsepower = 480,
        idleRpm = 650f, redlineRpm = 7500f,
        gears = 6, firstGearTopKmh = 80f, topSpeedKmh = 250f,
        gearRatios = floatArrayOf(3.237f, 2.104f, 1.422f, 1.0f, 0.814f, 0.622f),
        inertia = 1.2f, shiftSeconds = 0.3f, startFlareRpm = 1650f,
        paint = 0xFF1E73BE,
        pitch = 0.25f,
        tone = EngineTone(
            firing = evenFiring(8),
            banks = intArrayOf(1, 0, 1, 0, 0, 1, 0, 1),
            chamber = Chamber(
                boreMm = 93f, strokeMm = 92.7f, rodMm = 150.7f,
                compression = 12f,
                intakeClosesAbdc = 50f, intakeOpensBtdc = 10f,
                exhaustClosesAtdc = 5f, exhaustOpensBbdc = 55f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.36f, 0.32f, 0.42f, 0.45f, 0.38f, 0.30f, 0.41f, 0.34f),
                collector = intArrayOf(1, 0, 1, 0, 0, 1, 0, 1),
                primaryMm = 42f, collectorMm = 60f,
            ),
            exhaust = Exhaust(
                pipeMm = 63f, crossover = Crossover.H,
                catLoss = 0.5f,
                tips = 2,
            ),
            intake = Intake(
                level = 0.4f,
            ),
            combustion = Combustion(
                burnDeg = 12f, scatter = 0.07f, idleMisfire = 0.02f,
                roughIdle = 0.1f,
            ),
        ),
    )

    /**
     * The banks run 1,0,1,1,0,1,0,0, and the collector groups 0–3 do not follow them. rodMm is
     * left to Chamber's default, as on GT3. count 2 matches TWIN_TURBO. A bore of 83 mm and a
     * stroke of 92 mm give about 498 cc per cylinder, or 4.0 L over eight.
     */
    val AMG_GTR = EngineProfile(
        id = "mercedes_amg_gtr", name = "Mercedes-AMG GT R", engine = "V8 · 4.0 L",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 577,
        idleRpm = 700f, redlineRpm = 7000f,
        gears = 7, firstGearTopKmh = 75f, topSpeedKmh = 318f,
        gearRatios = floatArrayOf(3.08f, 2.19f, 1.63f, 1.29f, 1.03f, 0.84f, 0.69f),
        inertia = 1.05f, shiftSeconds = 0.1f, startFlareRpm = 1900f,
        paint = 0xFF4A7A3A,
        pitch = 0.35f,
        tone = EngineTone(
            firing = evenFiring(8),
            banks = intArrayOf(1, 0, 1, 1, 0, 1, 0, 0),
            chamber = Chamber(
                boreMm = 83f, strokeMm = 92f,
                compression = 9.5f,
                intakeClosesAbdc = 45f, intakeOpensBtdc = 5f,
                exhaustClosesAtdc = 5f, exhaustOpensBbdc = 50f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.20f, 0.22f, 0.18f, 0.25f, 0.17f, 0.24f, 0.21f, 0.19f),
                collector = intArrayOf(0, 2, 1, 0, 3, 1, 2, 3),
                primaryMm = 38f, collectorMm = 50f,
            ),
            exhaust = Exhaust(
                pipeMm = 70f, crossover = Crossover.NONE,
                catLoss = 0.5f,
                tips = 1,
            ),
            intake = Intake(level = 0.3f),
            turbo = Turbo(
                whistle = 0.2f, blowOff = 0.3f,
                flutter = true, whistleLowHz = 2700f, whistleHighHz = 10800f, whoosh = 0.5f,
                count = 2,
            ),
            combustion = Combustion(
                burnDeg = 10f, scatter = 0.06f,
                roughIdle = 0.09f,
            ),
        ),
    )

    /**
     * banks and crossover are left to their defaults, as on RS3.
     * secondAtRpm 4000 lies between idle 650 and redline 7000. A bore and stroke of 86 × 86
     * mm give about 500 cc per cylinder, or 3.0 L over six.
     */
    val SUPRA = EngineProfile(
        id = "toyota_supra_a80", name = "Toyota Supra A80", engine = "Inline-6 · 3.0 L 2JZ",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 320,
        idleRpm = 650f, redlineRpm = 7000f,
        gears = 6, firstGearTopKmh = 66f, topSpeedKmh = 250f,
        gearRatios = floatArrayOf(3.827f, 2.36f, 1.685f, 1.312f, 1.0f, 0.793f),
        inertia = 1.1f, shiftSeconds = 0.35f, startFlareRpm = 1300f,
        paint = 0xFFE2571E,
        pitch = 0.5f,
        tone = EngineTone(
            firing = evenFiring(6),
            chamber = Chamber(
                boreMm = 86f, strokeMm = 86f, rodMm = 142f,
                compression = 8.5f,
                intakeClosesAbdc = 50f, intakeOpensBtdc = 6f,
                exhaustClosesAtdc = 2f, exhaustOpensBbdc = 42f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.32f, 0.22f, 0.18f, 0.33f, 0.25f, 0.27f),
                collector = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryMm = 40f, collectorMm = 50f,
            ),
            exhaust = Exhaust(
                pipeMm = 60f,
                catLoss = 0.7f,
                tips = 1,
            ),
            intake = Intake(level = 0.35f),
            turbo = Turbo(
                whistle = 0.75f, blowOff = 0.6f,
                flutter = true, whistleLowHz = 1600f, whistleHighHz = 6400f, whoosh = 0.6f,
                count = 2, secondAtRpm = 4000f,
            ),
            combustion = Combustion(
                burnDeg = 12f, scatter = 0.03f, idleMisfire = 0.015f,
                roughIdle = 0.05f,
            ),
        ),
    )

    /**
     * This is the only rotary entry. Its chamber is sized by sweptCc with rotary set,
     * rather than by bore, stroke and rod. Both evenFiring and cycleDegrees are given 1080, so
     * change them together. Two chambers of 654 cc give 1308 cc, the 1.3 L in engine. All six
     * primaries share collector group 0, since IntArray(6) is all zeros, and are split only by
     * port, which alternate 0 and 1.
     */
    val RX7 = EngineProfile(
        id = "mazda_rx7_fd", name = "Mazda RX-7 FD", engine = "Twin-rotor · 1.3 L 13B",
        aspiration = Aspiration.TWIN_TURBO, horsepower = 276,
        idleRpm = 750f, redlineRpm = 8000f,
        gears = 5, firstGearTopKmh = 65f, topSpeedKmh = 252f,
        gearRatios = floatArrayOf(3.483f, 2.015f, 1.391f, 1.0f, 0.719f),
        inertia = 0.75f, shiftSeconds = 0.35f, startFlareRpm = 1600f,
        paint = 0xFFC8102E,
        pitch = 0.65f,
        tone = EngineTone(
            // Rotary: the firing pattern spans a 1080° cycle instead of 720°.
            firing = evenFiring(6, 1080f),
            cycleDegrees = 1080f,
            chamber = Chamber(
                sweptCc = 654f,
                compression = 9f,
                intakeClosesAbdc = 75f, intakeOpensBtdc = 48f,
                exhaustClosesAtdc = -45f, exhaustOpensBbdc = 50f,
                rotary = true,
            ),
            header = Header(
                primaryM = floatArrayOf(0.30f, 0.33f, 0.30f, 0.33f, 0.30f, 0.33f),
                collector = IntArray(6),
                port = intArrayOf(0, 1, 0, 1, 0, 1),
                primaryMm = 50f, collectorMm = 60f,
            ),
            exhaust = Exhaust(
                pipeMm = 64f,
                catLoss = 0.65f,
                tips = 1,
            ),
            intake = Intake(level = 0.35f),
            turbo = Turbo(
                whistle = 0.4f, blowOff = 0.4f,
                flutter = true, whistleLowHz = 1400f, whistleHighHz = 5600f, whoosh = 0.6f,
                count = 2,
            ),
            combustion = Combustion(
                burnDeg = 5f, advanceDeg = 80f,
                scatter = 0.05f, idleMisfire = 0.02f,
                roughIdle = 0.05f,
            ),
        ),
    )

    /**
     * This is the only single-TURBO entry, with count 1. All five primaries share collector
     * group 0, since IntArray(5) is all zeros. banks and crossover take
     * their defaults. A bore of 82.5 mm and a stroke of 92.8 mm give about 496 cc per cylinder, or
     * 2.5 L over five.
     */
    val RS3 = EngineProfile(
        id = "audi_rs3", name = "Audi RS 3", engine = "Inline-5 · 2.5 L",
        aspiration = Aspiration.TURBO, horsepower = 400,
        idleRpm = 720f, redlineRpm = 7000f,
        gears = 7, firstGearTopKmh = 58f, topSpeedKmh = 290f,
        gearRatios = floatArrayOf(3.56f, 2.53f, 1.68f, 1.25f, 1.02f, 0.83f, 0.68f),
        inertia = 0.95f, shiftSeconds = 0.1f, startFlareRpm = 1500f,
        paint = 0xFF3F8F4E,
        pitch = 0.5f,
        tone = EngineTone(
            firing = evenFiring(5),
            chamber = Chamber(
                boreMm = 82.5f, strokeMm = 92.8f, rodMm = 144f,
                compression = 10f,
                intakeClosesAbdc = 60f, intakeOpensBtdc = 30f,
                exhaustClosesAtdc = 5f, exhaustOpensBbdc = 10f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.35f, 0.25f, 0.25f, 0.35f, 0.15f),
                collector = IntArray(5),
                primaryMm = 38f, collectorMm = 55f,
            ),
            exhaust = Exhaust(
                pipeMm = 65f,
                catLoss = 0.6f,
                tips = 2,
            ),
            intake = Intake(level = 0.3f),
            turbo = Turbo(
                whistle = 0.3f, blowOff = 0.35f,
                flutter = true, whistleLowHz = 3000f, whistleHighHz = 12000f, whoosh = 0.55f,
                count = 1,
            ),
            combustion = Combustion(
                burnDeg = 10f, scatter = 0.05f,
                roughIdle = 0.09f,
            ),
        ),
    )

    /**
     * Idle 4500, start flare 7000 and redline 19000 rpm sit far above every other entry.
     * pitch 1.0 is the top of the catalogue. catLoss is 0. A bore of 97 mm and a stroke of
     * 40.5 mm give about 299 cc per cylinder, or 3.0 L over ten. collector copies banks.
     */
    val F1_V10 = EngineProfile(
        id = "f1_v10_2004", name = "Formula 1 V10 (2004)",
        engine = "V10 · 3.0 L", aspiration = Aspiration.NATURAL,
        horsepower = 950, idleRpm = 4500f, redlineRpm = 19000f,
        gears = 7, firstGearTopKmh = 115f, topSpeedKmh = 365f,
        gearRatios = floatArrayOf(3.25f, 2.19f, 1.73f, 1.45f, 1.26f, 1.13f, 1.02f),
        inertia = 0.4f, shiftSeconds = 0.04f, startFlareRpm = 7000f,
        paint = 0xFFE10600,
        pitch = 1.0f,
        tone = EngineTone(
            firing = evenFiring(10),
            banks = IntArray(10) { if (it % 2 == 0) 1 else 0 },
            chamber = Chamber(
                boreMm = 97f, strokeMm = 40.5f, rodMm = 103f,
                compression = 13f,
                intakeClosesAbdc = 64f, intakeOpensBtdc = 19f,
                exhaustClosesAtdc = 19f, exhaustOpensBbdc = 64f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.60f, 0.61f, 0.60f, 0.59f, 0.61f, 0.60f, 0.59f, 0.61f, 0.60f, 0.60f),
                collector = IntArray(10) { if (it % 2 == 0) 1 else 0 },
                primaryMm = 42f, collectorMm = 70f,
            ),
            exhaust = Exhaust(
                pipeMm = 70f, crossover = Crossover.NONE,
                catLoss = 0f,
                tips = 1,
            ),
            intake = Intake(
                level = 0.15f,
            ),
            combustion = Combustion(
                burnDeg = 25f, advanceDeg = 45f,
                scatter = 0.12f, idleMisfire = 0.02f,
                roughIdle = 0.05f,
            ),
        ),
    )

    /**
     * This is the only QUAD_TURBO entry, with count 4. secondAtRpm 3800 lies between
     * idle 650 and redline 6800. Each per-cylinder array holds 16 entries, and collector
     * copies the irregular banks pattern, so edit the two together. A bore and stroke of
     * 86 × 86 mm give about 500 cc per cylinder, or 8.0 L over sixteen.
     */
    val CHIRON = EngineProfile(
        id = "bugatti_chiron", name = "Bugatti Chiron", engine = "W16 · 8.0 L",
        aspiration = Aspiration.QUAD_TURBO, horsepower = 1500,
        idleRpm = 650f, redlineRpm = 6800f,
        gears = 7, firstGearTopKmh = 113f, topSpeedKmh = 420f,
        gearRatios = floatArrayOf(3.18f, 2.26f, 1.67f, 1.29f, 1.06f, 0.88f, 0.79f),
        inertia = 1.4f, shiftSeconds = 0.12f, startFlareRpm = 1500f,
        paint = 0xFF1D3F8F,
        pitch = 0.2f,
        tone = EngineTone(
            firing = evenFiring(16),
            banks = intArrayOf(0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1),
            chamber = Chamber(
                boreMm = 86f, strokeMm = 86f, rodMm = 140f,
                compression = 9f,
                intakeClosesAbdc = 50f, intakeOpensBtdc = 10f,
                exhaustClosesAtdc = 5f, exhaustOpensBbdc = 55f,
            ),
            header = Header(
                primaryM = floatArrayOf(0.18f, 0.24f, 0.17f, 0.26f, 0.21f, 0.15f,
                    0.28f, 0.20f, 0.23f, 0.19f, 0.27f, 0.16f, 0.22f, 0.25f, 0.18f, 0.29f),
                collector = intArrayOf(0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1),
                primaryMm = 38f, collectorMm = 70f,
            ),
            exhaust = Exhaust(
                pipeMm = 90f, crossover = Crossover.NONE,
                catLoss = 0.88f,
                tips = 2,
            ),
            intake = Intake(
                level = 0.3f,
            ),
            turbo = Turbo(
                whistle = 0.35f, blowOff = 0.9f,
                flutter = true, whistleLowHz = 3800f, whistleHighHz = 15200f, whoosh = 0.75f,
                count = 4, secondAtRpm = 3800f,
            ),
            combustion = Combustion(
                burnDeg = 10f, scatter = 0.04f, idleMisfire = 0.015f,
                roughIdle = 0.06f,
            ),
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
