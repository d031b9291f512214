/*
 * Parses a colon-separated runtime string into per-user reward settings. It picks the user's
 * cohort from their calendar day and rejects users whose day falls in an excluded range. It checks
 * that the per-cohort rv imps and wallet bucket lists are well formed, then selects one
 * reward-probability list by the user's average rv impressions per active day. loadRuntimes drives
 * all of this and must run before the getters, which only return what it stored. On an explicit
 * rejection it records a reason and key for callers.
 */
package `in`.mellavo.admon.features.w2eVariableReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.MediationUtil

class W2eVariableRewardRuntimes(private val historicClient: HistoricClient) {

    private var cohortBuckets: List<Int> = emptyList() // in v3 separated by "_"
    private var lookBackPeriod: Int = -1 // in v3
    private var higherRewardFirst: Int = -1 // in v3
    private var resurfacePopUpMinDiff: Int = -1 // in v3
    private var flowsToRunFeature: List<String> = emptyList() // in v3 separated by "@"
    private var isUserInExcludeMindiff: Boolean = false
    private var rvImpsPerDauBucketRuntime: List<Double> = emptyList() // in v3 separated by "_"
    private var walletBalanceBucketRuntime: List<Int> = emptyList()
    private var rewardValueProbability: List<String> = emptyList()
    /**
     * Starts as the exception message because the catch path in loadRuntimes never overwrites it.
     * Every other rejection sets it together with issueCausingKey, so after a failed parse both
     * keep what the last explicit rejection wrote.
     */
    var inValidRuntimeReason: String = "Exception While loading runtimes"
        private set
    var issueCausingKey: String = ""
        private set
    /**
     * Index of the highest rv imps threshold the user reached, set by loadRuntimes; it chooses
     * which reward field from index 8 onward is used.
     */
    private var rvImpsBucketNumber: Int = -1

    /**
     * Scans from the end and returns the highest index whose start day is at or below the user's
     * calendar day, falling back to 0 when the day precedes every start. Example: buckets [0, 7,
     * 30] and day 10 give index 1.
     */
    fun getCohortIndex(cohortBuckets: List<Int>): Int {
        val calendarDay = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
        println("$TAG calendarDay = $calendarDay")

        var index = 0
        for (i in (cohortBuckets.size - 1) downTo 0) {
            val cohortStartDay = cohortBuckets[i]
            if (calendarDay >= cohortStartDay) {
                index = i
                break
            }
        }
        return index
    }

    fun getFlowsToRunFeatureRuntime() = flowsToRunFeature

    fun getLookBackPeriodRuntime() = lookBackPeriod

    fun getResurfacePopMinDiff() = resurfacePopUpMinDiff

    fun getRewardValueProbabilityRuntime() = rewardValueProbability

    fun getwalletBalancePerDauBucketRuntime() = walletBalanceBucketRuntime

    // "-1"
    // "59_62"
    // "59_62^70_75"
    // "59_62^70_75^80_92^"
    fun getIsUserInExcludeMinDiff(excludeBucket: String): Boolean {
        // -1 means there are no excluded ranges at all.
        if (excludeBucket == "-1") {
            return false
        }
        val calendarDay = AdmonMediation.instance.featureController.historicClient.calenderDayForUser

        // Each ^-separated piece is an inclusive start_end range. Pieces without exactly one
        // underscore, such as the empty piece after a trailing ^, are skipped.
        val pairs = excludeBucket.split("^")
        for (pair in pairs) {
            val startEnd = pair.split("_")
            if (startEnd.size != 2) continue

            // Non-numeric bounds make these lines throw, and loadRuntimes catches that and reports
            // a failed load.
            val start = startEnd[0].toIntOrNull()!!
            val end = startEnd[1].toIntOrNull()!!

            // Example: with 59_62^70_75, day 71 falls in the second range and returns true, while
            // day 65 matches none and ends with false.
            if (calendarDay <= end && start <= calendarDay) {
                return true
            }
        }

        return false
    }

    /**
     * Reads lookBackPeriod and rvImpsPerDauBucketRuntime, so loadRuntimes stores both before
     * calling this. The window lies between the timestamps for day offsets lookBackPeriod and 1.
     * The average is the impression total divided by the active days in it, or 0.0 when there were
     * none.
     */
    suspend fun getRvImpsBucketNumber() : Int {
        val startTs = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val endTs = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(lookBackPeriod)
        val dauDays = historicClient.getDauDaysLastNDays(endTs, startTs)
        val totalRvWatched = historicClient.getPlacementImpsLastNDays(3, -1, endTs, startTs)
        val rvImpsPerDauDayAvg = if (dauDays == 0) 0.0 else totalRvWatched.first.toInt().toDouble() / dauDays
        println("$TAG total rv watched in look back days = ${totalRvWatched.first}")
        println("$TAG dauDays = $dauDays")
        println("$TAG rvImpsPerDauDayAvg = $rvImpsPerDauDayAvg")
        var bucket = 0
        // Returns the highest index whose threshold the average reaches; below all thresholds it
        // stays 0. Example: thresholds [0.0, 2.0, 5.0] and an average of 3.5 give bucket 1.
        for (index in (rvImpsPerDauBucketRuntime.size - 1) downTo 0) {
            val value = rvImpsPerDauBucketRuntime[index]
            if (rvImpsPerDauDayAvg >= value) {
                bucket = index
                return bucket
            }
        }

        return bucket
    }

    fun getRvImpsPerDauBucketRuntime() = rvImpsPerDauBucketRuntime

    /**
     * Requires one entry per cohort, each with as many _-separated values as the first, so the
     * entry picked by cohort index lines up with the rest. The values themselves are not parsed
     * here.
     */
    fun isRvImpsOrWalletBalanceBucketValid(buckets: List<String>, expectedSize: Int): Boolean {
        val size = buckets.size
        if (size != expectedSize) return false

        // if first element splitted by _ size is 4 then all list strings should splitted by _ size as 4 or not
        val mainSplit = buckets[0].split("_")
        val mainSplitSize = mainSplit.size

        for (item in buckets) {
            val split = item.split("_")
            if (split.size != mainSplitSize) return false
        }

        return true
    }

    /**
     * Reads walletBalanceBucketRuntime, so it must run after that is set. It requires one string
     * per wallet bucket, each written as rewards^probabilities with equal counts on both sides,
     * e.g. 10_20^70_30.
     */
    fun isValidProbabilities(probabilites : List<String>) : Boolean{
        if(walletBalanceBucketRuntime.size != probabilites.size) {
            println("$TAG not enough probability string based on buckets")
            return false
        }
        for(probability in probabilites){
            val parts = probability.split("^")
            if(parts.size != 2){
                println("$TAG every probability is not valid parts = $parts")
                return false
            }
            else{
                // parts[0].size == parts[1].size
                if(parts[0].split("_").size != parts[1].split("_").size){
                    println("$TAG in this probabiliity reward and proabability is not valid = $parts")
                    return false
                }
            }
        }
        return true
    }

    fun getHigherRewardFirst() : Int{
        return higherRewardFirst
    }

    // runtimeData is ":" separated: cohort buckets, look back period, higher reward first,
    // resurface min diff, flows, exclude buckets, rv imps buckets, wallet buckets, reward probabilities...
    suspend fun loadRuntimes(runtimeData : String) : Boolean {
        if (!MediationUtil.isStringValid(runtimeData)) {
            updateInvalidRuntimeReasonAndKey("runtimes not loaded from v3 properly", "no specific key")
            return false
        }
        try {
            // Fields 0 to 7 are fixed settings and fields 8 onward are alternative reward lists,
            // one per rv imps bucket, so at least one reward field is needed.
            val listOfData = runtimeData.split(":")
            println("$TAG: runtimeData length = ${listOfData.size}")
            if(listOfData.size < 9) {
                updateInvalidRuntimeReasonAndKey("runtimes missing invalid length", "no specific key")
                return false
            }
            historicClient.userPayerStatus

            // A non-integer value throws into the catch below, and exactly [-1] switches the
            // feature off.
            cohortBuckets = listOfData[0].split("_").map { it.toInt() }
            if(cohortBuckets == listOf<Int>(-1)){
                updateInvalidRuntimeReasonAndKey("cohort Bucket is set to -1", "cohortBucket")
                return false
            }
            // The cohort index must be known before fields 6 and 7 are read, since their
            // @-separated entries are one per cohort.
            val cohortIndex = getCohortIndex(cohortBuckets)
            lookBackPeriod = listOfData[1].toInt()
            higherRewardFirst = listOfData[2].toInt()
            resurfacePopUpMinDiff = listOfData[3].toInt()
            flowsToRunFeature = listOfData[4].split("@")
            isUserInExcludeMindiff = getIsUserInExcludeMinDiff(listOfData[5])
            if(isUserInExcludeMindiff) {
                updateInvalidRuntimeReasonAndKey("userInExcludeMinDiff", "isUserInExcludeMindiff")
                return false
            }
            val rvImpsPerDauBucketRuntime = listOfData[6].split("@")
            val rvImpsbucketIsValid = isRvImpsOrWalletBalanceBucketValid(rvImpsPerDauBucketRuntime, cohortBuckets.size)
            if(!rvImpsbucketIsValid) {
                updateInvalidRuntimeReasonAndKey("InValid RvImpsPerDauBucket", "rvImpsPerDauBucket")
                return false
            }
            // Only the current cohort's thresholds are kept, parsed to numbers.
            this.rvImpsPerDauBucketRuntime = rvImpsPerDauBucketRuntime[cohortIndex].split("_").map { it.toDouble() }

            val walletBalanceBucketRuntime = listOfData[7].split("@")
            val walletBucketIsValid = isRvImpsOrWalletBalanceBucketValid(walletBalanceBucketRuntime, cohortBuckets.size)
            if(!walletBucketIsValid) {
                updateInvalidRuntimeReasonAndKey("InValid WalletBalanceBucket", "walletBalanceBucket")
                return false
            }
            this.walletBalanceBucketRuntime = walletBalanceBucketRuntime[cohortIndex].split("_").map { it.toInt() }
            // Every reward field is checked against the wallet bucket count, not just the one
            // finally used.
            for (i in 8 until listOfData.size){
                val probabilites = listOfData[i].split("@")
                if(!isValidProbabilities(probabilites)) {
                    updateInvalidRuntimeReasonAndKey("Invalid rewardbucket", "Reward_value_Bucket$i")
                    return false
                }
            }
            // Runs only after lookBackPeriod and the thresholds are stored, because it reads both.
            rvImpsBucketNumber = getRvImpsBucketNumber()
            // Example: with 11 fields, bucket 2 selects field 10, while bucket 3 points past the
            // end and falls back to field 8.
            val offsetCount = 8 + rvImpsBucketNumber
            if(offsetCount < listOfData.size){
                rewardValueProbability = listOfData[offsetCount].split("@")
            }
            else{
                rewardValueProbability = listOfData[8].split("@")
            }

            println("$TAG: cohortBuckets = $cohortBuckets")
            println("$TAG: lookBackPeriod = $lookBackPeriod")
            println("$TAG: higherRewardFirst = $higherRewardFirst")
            println("$TAG: resurfacePopUpMinDiff = $resurfacePopUpMinDiff")
            println("$TAG: flowsToRunFeature = $flowsToRunFeature")
            println("$TAG: isUserInExcludeMindiffRuntime = ${listOfData[5]}")
            println("$TAG: isUserInExcludeMindiff = $isUserInExcludeMindiff")
            println("$TAG: rewardValueProbability = $rewardValueProbability")
            return true
        } catch (e: Exception) {
            // Parse errors end here, logged but without updating the reason and key.
            println("$TAG exception while parsing the data e = $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Both values are read by callers through the public getters to see why and where loading
     * stopped.
     */
    fun updateInvalidRuntimeReasonAndKey(reason: String, key : String){
        this.inValidRuntimeReason = reason
        this.issueCausingKey = key
    }

    companion object {
        private const val TAG = "mediation log: adsSdk: w2eVariableReward"
    }
}
