/*
 * Pairs an ad unit's default id with Double-keyed alternative ids, empty unless given.
 */
package `in`.mellavo.admon.multiMediation.AbInfra

data class AdUnitPlacementData(val defaultAdUnit: String, val ceilAdUnits: Map<Double, String> = mutableMapOf())
