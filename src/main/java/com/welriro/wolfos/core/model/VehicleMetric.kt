/*
 * Pairs each semantic vehicle metric with the VHAL property name string it is read from, so
 * callers can pick a reading by meaning while the raw property name stays in one place.
 */
package com.welriro.wolfos.core.model

/**
 * Semantic keys for vehicle property reads, each naming the VHAL property
 * it is read from.
 */
enum class VehicleMetric(val propertyName: String) {
    SPEED("PERF_VEHICLE_SPEED"),
    ENGINE_RPM("ENGINE_RPM"),

    FUEL_LEVEL("FUEL_LEVEL"),
    FUEL_PERCENT("FUEL_LEVEL_PERCENT"),
    EV_BATTERY_LEVEL("EV_BATTERY_LEVEL"),
    BATTERY_VOLTAGE("EV_BATTERY_VOLTAGE"),
    CHARGER_STATE("EV_CHARGE_PORT_CONNECTED"),

    RANGE_REMAINING("RANGE_REMAINING"),
    ELEC_RANGE("EV_RANGE_REMAINING"),
    FUEL_RANGE("FUEL_RANGE_REMAINING"),

    ODOMETER("PERF_ODOMETER"),

    COOLANT_TEMP("ENGINE_COOLANT_TEMP"),
    OUTSIDE_TEMP("ENV_OUTSIDE_TEMPERATURE"),
    BATTERY_TEMP("EV_BATTERY_TEMPERATURE"),

    /**
     * Both cabin entries read the HVAC set-temperature properties, one per seat side.
     */
    CABIN_TEMP_DRIVER("HVAC_TEMPERATURE_SET_DRIVER"),
    CABIN_TEMP_PASSENGER("HVAC_TEMPERATURE_SET_PASSENGER"),
}
