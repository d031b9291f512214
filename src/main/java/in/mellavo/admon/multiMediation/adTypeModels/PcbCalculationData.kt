package `in`.mellavo.admon.multiMediation.adTypeModels

/**
 * The user's historic banner CPM and the averages of its ceil (80th–90th) and floor (9th–11th)
 * percentiles, all in CPM.
 */
data class RevenuePercentileData(
    val userHistoricAvg: Double,
    val avgCeilPercentileCpm: Double,
    val avgFloorPercentileCpm: Double
)

/**
 * The banner ceil and floor chosen, which rule and multiplier chose each, and the candidates.
 */
data class CalculationResult(
    val finalCeil: Double,
    val finalFloor: Double,
    val ceilType: String,
    val floorType: String,
    val effectiveCeilMultiplier: Double,
    val effectiveFloorMultiplier: Double,
    val userAvgCeil: Double,
    val percentileCeil: Double,
    val userAvgFloor: Double,
    val percentileFloor: Double
)
