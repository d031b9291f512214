/*
 * Turns a colon-separated runtime string into per-user ad personalisation values. loadRuntimes
 * gathers the user's calendar day, average main-puzzle clear time and DAU days over a seven-day
 * window. It places each of these in a bucket with getUserBucket, then uses the bucket indexes to
 * pick numbers out of nested "@" and "_" tables through getRuntimeForBuckets. The results stay in
 * the fields, and all of them read zero until loadRuntimes has set them. The
 * areRuntimesParsedCorrectly flag is shared: any failed lookup clears it, which makes loadRuntimes
 * return false.
 */
package `in`.mellavo.admon.features.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

class ItAdsPersonalisationModel {

    private var frequencyIncSwitchValue = 0
    private var frequencyLogicSwitchValue = 0
    var coolDownTime = 0
        private set
    var puzzleInterval = 0
        private set

    /**
     * Each bucket info holds (bucket index, number of thresholds), and (-1,-1) means it is not set
     * or was invalid.
     */
    private var cohortBucketInfo = Pair(-1, -1)
    private var avgClearTimeBucketInfo = Pair(-1, -1)
    private var dauDaysBucketInfo = Pair(-1, -1)

    /**
     * True only when the parsed value is exactly 1, so any other number, including the zero left
     * by a failed lookup, reads as false.
     */
    val frequencyIncSwitch: Boolean
        get() = frequencyIncSwitchValue == 1

    val frequencyLogicSwitch: Boolean
        get() = frequencyLogicSwitchValue == 1

    private var areRuntimesParsedCorrectly = true


    /**
     * The text is "@"-separated groups, one per bucket of the first pair, and each group is
     * "_"-separated, one value per bucket of the second pair. For example, "1_2_3@4_5_6" with
     * first (1,2) and second (0,3) gives group "4_5_6", then 4. Callers pass either the dau or the
     * cohort bucket as the first pair.
     */
    private fun getRuntimeForBuckets(inputValue : String, dauDaysBucket: Pair<Int,Int>, avgClearTimeBucket: Pair<Int,Int>) : Int{
        try{
            if (!MediationUtil.isStringValid(inputValue)){
               areRuntimesParsedCorrectly = false
                return 0
            }
            var valueWithDauLength = inputValue.split("@")
            if(dauDaysBucket.first <= -1){
                areRuntimesParsedCorrectly = false
                return 0
            }
            // The group count must equal the threshold count, so that group i lines up with bucket
            // i.
            if(valueWithDauLength.size != dauDaysBucket.second){
                areRuntimesParsedCorrectly = false
                return 0
            }
            //get correct value based on dauDaysBucket.first index
            val valueWithAvgClearLength = valueWithDauLength[dauDaysBucket.first].split("_")
            if(avgClearTimeBucket.first <= -1){
                areRuntimesParsedCorrectly = false
                return 0
            }
            if(valueWithAvgClearLength.size != avgClearTimeBucket.second){
                areRuntimesParsedCorrectly = false
                return 0
            }

            // The index is below the size because getUserBucket only returns indexes inside the
            // list, and text that is not an integer throws and is caught below.
            return valueWithAvgClearLength[avgClearTimeBucket.first].toInt()

        } catch (e : Exception){
            areRuntimesParsedCorrectly = false
            println("mediation log: itAdPersonalisation: exception while calculating bucket runtimes $inputValue")
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return 0
    }




    /**
     * Reads ascending "_"-separated thresholds and scans from the last one down, returning the
     * highest index whose threshold is at most userValue. For example, "0_3_7" with 5 gives (1,3).
     * A value below every threshold gives (-1,size), while invalid text or "-1" gives (-1,-1).
     */
    private fun getUserBucket(inputValue: String, userValue: Double) : Pair<Int , Int> {
        if(!MediationUtil.isStringValid(inputValue)){
            return Pair(-1,-1)
        }
        if (inputValue == "-1"){
            return Pair(-1,-1)
        }
        try{
            val inputValueList = inputValue.split("_").map { it.toDouble() }
            var returnIndex = -1
            for(i in inputValueList.size-1 downTo 0){
                if(userValue >= inputValueList[i]){
                    returnIndex = i
                    break
                }
            }
            return Pair(returnIndex,inputValueList.size)

        } catch (e : Exception){
            println("mediation log: itAdPersonalisation: exception while calculating bucket $inputValue $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return Pair(-1,-1)
    }

    suspend fun loadRuntimes(inputValue : String) : Boolean {
        if (!MediationUtil.isStringValid(inputValue)){
            return false
        }
        try{
            val runtimeValues = inputValue.split(":")
            /*
            0: cohort buckets, 1: avg clear time buckets, 2: dau days buckets
            3: frequency logic switch, 4: frequency inc switch
            5-8: cool down time per dau days bucket
            9-12: puzzle interval per dau days bucket
             */
            if(runtimeValues.size < 13){
                // The table needs 13 fields, because indexes 5-12 are read below.
                println("mediation log: itAdPersonalisation: runtime length less ${runtimeValues.size}")
                return false
            }
            // These timestamps are the window bounds for the clear-time and DAU queries.
            val dMinus1 = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
            val dMinus7 = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
            val calendarDay = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
            val puzzleData =  AdmonMediation.instance.featureController.historicClient
                .getPuzzleClearDetailsLastNDays(dMinus7, dMinus1, "main")
            var avgPuzzleClearTime = 0.0
            // This guards against dividing by zero: the first value is the clear count and the
            // second the total time, so 600 over 4 gives 150.0. With no clears the average stays
            // 0.0.
            if(puzzleData.first.toLong() != 0L) {
                avgPuzzleClearTime = puzzleData.second.toDouble() / puzzleData.first.toDouble()
            }
            val dauDaysInLast7Days = AdmonMediation.instance.featureController.historicClient
                .getDauDaysLastNDays(dMinus7, dMinus1)
            println("mediation log: itAdPersonalisation: calendarDay: $calendarDay")
            println("mediation log: itAdPersonalisation: puzzleData: $puzzleData")
            println("mediation log: itAdPersonalisation: avgPuzzleClearTime: $avgPuzzleClearTime")
            println("mediation log: itAdPersonalisation: dauDaysInLast7Days: $dauDaysInLast7Days")

            cohortBucketInfo = getUserBucket(runtimeValues[0], calendarDay.toDouble())
            avgClearTimeBucketInfo = getUserBucket(runtimeValues[1], avgPuzzleClearTime)
            dauDaysBucketInfo = getUserBucket(runtimeValues[2],dauDaysInLast7Days.toDouble())
            println("mediation log: itAdPersonalisation: cohortBucket: ${cohortBucketInfo.first} cohortBucketLength: " +
                    "${cohortBucketInfo.second}")
            println("mediation log: itAdPersonalisation: avgClearTimeBucket: ${avgClearTimeBucketInfo.first}" +
                    " avgClearTimeBucketLength: ${avgClearTimeBucketInfo.second}")
            println("mediation log: itAdPersonalisation: dauDaysBucket: ${dauDaysBucketInfo.first} dauDaysBucketLength: " +
                    "${dauDaysBucketInfo.second}")

            // A -1 index also covers a user value below every threshold.
            if(cohortBucketInfo.first == -1 || avgClearTimeBucketInfo.first == -1 || dauDaysBucketInfo.first == -1){
                println("mediation log: itAdPersonalisation: buckets calculated are not correct")
                return false
            }

            // Fields 5-8 and 9-12 hold one entry per dau bucket, so exactly four are needed. For
            // example, dau bucket 2 reads runtimeValues[7] and [11].
            if(dauDaysBucketInfo.second != 4){
                println("mediation log: itAdPersonalisation: dau days bucket length is wrong, turning off feature")
                return false
            }

            // The flag is reset here so that an earlier failure does not carry over, and any
            // lookup below may clear it again.
            areRuntimesParsedCorrectly = true
            frequencyLogicSwitchValue = getRuntimeForBuckets(runtimeValues[3],dauDaysBucketInfo,
                avgClearTimeBucketInfo)
            frequencyIncSwitchValue = getRuntimeForBuckets(runtimeValues[4],dauDaysBucketInfo,
                avgClearTimeBucketInfo)
            // The dau bucket selects the field, which is then indexed by cohort bucket and then by
            // clear-time bucket.
            coolDownTime = getRuntimeForBuckets(runtimeValues[5 + dauDaysBucketInfo.first],cohortBucketInfo,
                avgClearTimeBucketInfo)
            puzzleInterval = getRuntimeForBuckets(runtimeValues[9 + dauDaysBucketInfo.first],cohortBucketInfo,
                avgClearTimeBucketInfo)

            println("mediation log: itAdPersonalisation: frequencyLogicSwitch $frequencyLogicSwitchValue")
            println("mediation log: itAdPersonalisation: frequencyIncSwitch $frequencyIncSwitchValue")
            println("mediation log: itAdPersonalisation: coolDownTime $coolDownTime")
            println("mediation log: itAdPersonalisation: puzzleInterval $puzzleInterval")

            // Parsed fields keep their values even when this returns false, and a failed lookup
            // leaves its field at 0.
            return areRuntimesParsedCorrectly

        } catch (e : Exception){
            println("mediation log: itAdPersonalisation: exception in parsing runtimes $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }

    }
}
