package `in`.mellavo.admon.features.w2eVariableReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/*
### Flow of the feature
1. w2e variable reward class gets initialised.
2. if feature not enabled from game then return.
3. if the experiment is in control mode, then send the Tracking and return.
4. get runtimes from config and set it in the runtimes variable. Check validity of them otherwise send the tracking and return.
5. call getWalletBalanceImpsBucketNumber get the bucket number based on the user average wallet balance in last lookback period
6. get the probability and reward buckets values for the given bucket of 5.
7. send the tracking if first session of the day.
8. send the data to game to set the values of feature flag and resurface period.


### Flow of data sent to the game

1. rC is the reward amount.
2. sent reward amount in case there is new reward to be granted.
3. sent empty string in case the screen is not valid for the grant.
*/

/*
### Calculation of reward

1. At the start find the bucket total number of users are classified on bas of 5.
2. according to bucket value take random number between total number of values in the distribution.
3. then according to random number choose the correspnding coin count and return it.
*/

/*
### Important Point
1. The value of reward probability must be sum to 100 otherwise the runtime is treated as invalid.
2. The value of the reward bucket and probability bucket must be same.
3. Wallet balace bucket runtimes start from 0 to any values. below runtime zero bucket is the lowest value of wallet balance.


### Needed Game Feature
1. Addition flag in w2evrw runtimes for controling the feature in variant.
2. Show the coin count based on the value given from rC from the mediation object.
*/
class W2eVariableReward {
    private var w2eVariableRewardRuntimes: W2eVariableRewardRuntimes? = null
    private var rewardBucket = listOf<Int>()
    private var probabilityBucket = listOf<Int>()
    private var isFeatureEligible = false
    private var historicClient: HistoricClient? = null

    // Highest reward until enough rewarded videos are watched today, else a weighted random reward.
    suspend fun getRewardBasedOnProbability(): Int {

        println("mediation log: w2eVariableReward: total rv watched today = ${getTotalRvPlacementToday()}")
        val totalImps = getTotalRvPlacementToday()
        // Until today's rewarded-video impressions reach higherRewardFirst, the user always gets
        // the largest reward. An empty reward list gives 0.
        if (totalImps < w2eVariableRewardRuntimes!!.getHigherRewardFirst()) {
            return rewardBucket.maxOrNull() ?: 0
        }
        val totalCount = probabilityBucket.sum()
        // Picks a reward with weight proportional to its probability entry. With probabilities
        // [50,30,20] and rewards [10,20,50], a draw of 0–49 gives 10, 50–79 gives 20 and 80–99
        // gives 50. Callers reach this only after initialize has accepted a sum of exactly 100.
        val randomNumber = Random.nextInt(totalCount)
        var sum = 0
        for (i in rewardBucket.indices) {
            sum += probabilityBucket[i]
            if (randomNumber < sum) {
                return rewardBucket[i]
            }
        }
        // When the probabilities add up to totalCount, the loop always returns first, so this line
        // is a fallback that returns the last reward.
        return rewardBucket[rewardBucket.size-1]
    }

    fun getRuntimeName(experimentVariant: Int):String{
        val isPayer = historicClient!!.userPayerStatus
        return when(experimentVariant){
            1 -> if(isPayer) "admon_payer_var_reward_set1" else "admon_non_payer_var_reward_set1"
            2 -> if(isPayer) "admon_payer_var_reward_set2" else "admon_non_payer_var_reward_set2"
            3 -> if(isPayer) "admon_payer_var_reward_set3" else "admon_non_payer_var_reward_set3"
            else -> ""
        }
    }

    fun getRuntimeString(experimentVariant: Int): String{
        val isPayer = historicClient!!.userPayerStatus
        return when(experimentVariant){
            1 -> AdmonMediation.instance.admonConfig.getRuntime(if(isPayer) "admon_payer_var_reward_set1" else "admon_non_payer_var_reward_set1")
            2 -> AdmonMediation.instance.admonConfig.getRuntime(if(isPayer) "admon_payer_var_reward_set2" else "admon_non_payer_var_reward_set2")
            // Unknown variants yield an empty runtime string, and that string is still passed to
            // loadRuntimes.
            3 -> AdmonMediation.instance.admonConfig.getRuntime(if(isPayer) "admon_payer_var_reward_set3" else "admon_non_payer_var_reward_set3")
            else -> ""
        }

    }

    // placement impressions of type 3 since today's local midnight
    suspend fun getTotalRvPlacementToday(): Int {
        val startDate = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(0)
        val endDate = MediationUtil.getCurrentTimestampMs()
        // Only the first element of the returned pair, the impression count, is used.
        return historicClient!!.getPlacementImpsLastNDays(3, -1, startDate, endDate).first
    }

    // it find the number of buckets and check how the user wallet bbalance value fall into it.
    suspend fun getWalletBalanceImpsBucketNumber(): Int {
        // The window ends at yesterday's local midnight, so today's activity is never counted.
        val endDate = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val startDate = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(w2eVariableRewardRuntimes!!.getLookBackPeriodRuntime())
        val totalDaydays = historicClient!!.getDauDaysLastNDays(startDate,endDate)
        val walletBalanceBucket = w2eVariableRewardRuntimes!!.getwalletBalancePerDauBucketRuntime()
        // With no DAU days in the window, the average is 0 instead of a division by zero.
        val avgWalletBalance = if(totalDaydays == 0) 0.0 else {
            historicClient!!.getWalletBalanceSumLastNDays(startDate, endDate) / totalDaydays.toDouble()
        }
        println("mediation log: w2eVariableReward: daydays in walletbalance = $totalDaydays")
        // as the backend send data from 0 to something. Not include the last value.
        var bucketNumber = walletBalanceBucket.size - 1
        while(bucketNumber > -1 && avgWalletBalance < walletBalanceBucket[bucketNumber]){
            bucketNumber--
        }
        // An average below every threshold leaves -1, which is mapped to the lowest bucket, 0.
        return if(bucketNumber < 0) 0 else bucketNumber
    }

    suspend fun initialize(historicClient: HistoricClient) {
        // This is stored before any early return, because the tracking and runtime lookups below
        // dereference it with !!.
        this.historicClient = historicClient
        if (AdmonMediation.instance.admonConfig.featureFlags["w2evrw"] != true) {
            println("mediation log: adsSdk: w2eVariableReward: Feature not enabled from game")
            return
        }
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("w2e_variable_reward")
        if(experimentVariant == 0) {
            // Control users are tracked with a fixed 7-day lookback, and isFeatureEligible stays
            // false for them.
            sendTrackingForFirstSessionOfDay(7)
            println("mediation log: adsSdk: w2eVariableReward: Experiment in control")
            return
        }
        val runtimeString = getRuntimeString(experimentVariant)
        w2eVariableRewardRuntimes = W2eVariableRewardRuntimes(historicClient)
        if(!w2eVariableRewardRuntimes!!.loadRuntimes(runtimeString)){
            println("mediation log: adsSdk: w2eVariableReward: runtimes are not loaded")
            sendTrackingForInvalidRuntime()
            // in case of invalid runtime send the tracking with default lookback period of 7
            sendTrackingForFirstSessionOfDay(7)
            return
        }
        if(!updateRewardBucketAndProbabilityBuckets()){
            // The reason text speaks of 1 because the runtime gives fractions, while the check
            // compares percents against 100.
            w2eVariableRewardRuntimes!!.updateInvalidRuntimeReasonAndKey("sum of total probability is not 1","probabilityBucket")
            sendTrackingForInvalidRuntime()
            return
        }
        // This must be set before the eligibility tracking so that the event reports true. It is
        // reached only when both runtime checks pass.
        isFeatureEligible = true
        sendTrackingForFirstSessionOfDay(w2eVariableRewardRuntimes!!.getLookBackPeriodRuntime())
        sendDataToGame()
    }

    fun sendDataToGame(){
        try{
            // day on which we can re send the pop up of reward if the user not interact with the pop up.
            val userCalenerDay =  AdmonMediation.instance.featureController.historicClient.calenderDayForUser
            // The resurface flag turns true once the user's calendar day reaches
            // resurfacePopMinDiff.
            val isResurfacePop = userCalenerDay >= w2eVariableRewardRuntimes!!.getResurfacePopMinDiff()
            val jsonString = buildJsonObject {
                put("w2efs", JsonPrimitive(true))
                put("reSurP", JsonPrimitive(isResurfacePop))
            }
            val data = Json.encodeToString(jsonString)
            println("mediation log: adsSdk: w2eVariableReward: data sent from kotlin data = $data")
            AdmonMediation.instance.admonConfig.makeGameCall("mediationObj", "updateW2eVariableReward", data)
        } catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }

    }

    fun sendTrackingForCashGranted(cashGrant: String){
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            "w2e_variable_reward",
            "cash",
            rewardBucket.joinToString("@"),
            probabilityBucket.joinToString("@"),
            cashGrant,
            ""
            )
    }


    suspend fun sendTrackingForFirstSessionOfDay(lookBackPeriod: Int) {
        // The eligibility event is sent at most once per day, on the session whose count is
        // exactly 1.
        if(historicClient!!.userCurrDaySessionCount != 1) return
        println("mediation log: adsSdk: w2eVariableReward first session of the day sending the tracking")
        val endDate = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val startDate = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(lookBackPeriod)
        val totalDaysDays = historicClient!!.getDauDaysLastNDays(startDate,endDate)
        val aVgRvPlacements = historicClient!!.getPlacementImpsLastNDays(3,-1,startDate,endDate)
        val avgPlayerBalance = if(totalDaysDays == 0) 0.0 else {
            historicClient!!.getWalletBalanceSumLastNDays(startDate,endDate).toDouble() /totalDaysDays
        }
        val avgRvTimesPlaced = if(totalDaysDays == 0) 0.0 else {
            aVgRvPlacements.first / totalDaysDays.toDouble()
        }

        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            "w2e_variable_reward",
            "eligibility",
            isFeatureEligible.toString(),
            "$totalDaysDays@$lookBackPeriod",
            avgRvTimesPlaced.toString(),
            avgPlayerBalance.toString()
            )
    }

    fun sendTrackingForInvalidRuntime(){
        val key = w2eVariableRewardRuntimes!!.issueCausingKey
        println("mediation log: adsSdk: w2eVariableReward key = $key reason = ${w2eVariableRewardRuntimes!!.inValidRuntimeReason}")
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("w2e_variable_reward")
        AdmonMediation.instance.admonConfig.trackCounter(
            "admon_error",
            "runtime_error",
            "w2e_variable_reward",
            getRuntimeName(experimentVariant),
            "${w2eVariableRewardRuntimes!!.issueCausingKey}",
            w2eVariableRewardRuntimes!!.inValidRuntimeReason,
            ""
        )
    }

    // data is a js object
    // property of rC empty means the animaation shouldn't run
    // property of rC any other value is the reward count.
    fun sendUpdatedRewardToGameOnVideoStarted(screen: String) {
        CoroutineManager.launchDefault {
            try {
                // This single check covers a disabled feature, control, and invalid runtimes. It
                // also guarantees that the runtimes and buckets are loaded before the !! uses
                // below.
                if(!isFeatureEligible) return@launchDefault
                // rC = reward Count
                // This data is sent to the game on ad started callback.
                val rewardValue = getRewardBasedOnProbability()
                // A reward is drawn even for screens that turn out to be invalid. Only the value
                // sent to the game is blanked.
                var shTAnim = rewardValue.toString()
                // An empty rC tells the game not to run the reward animation.
                if(!AdmonMediation.instance.admonConfig.getIsScreenValidForW2eVariableGrant(screen, w2eVariableRewardRuntimes!!.getFlowsToRunFeatureRuntime())){
                    shTAnim = ""
                }
                val jsonString = buildJsonObject {
                    put("rC", JsonPrimitive(shTAnim))
                }
                val data = Json.encodeToString(jsonString)
                println("mediation log: adsSdk: w2eVariableReward: sending coins data to js data  = $data")
                AdmonMediation.instance.admonConfig.makeGameCall("mediationObj", "updateW2eVariableReward", data)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
    }

    // returns this value will be used to run the checks to send data to the game.
    suspend fun updateRewardBucketAndProbabilityBuckets():Boolean{
        val walletBalanceBucketNumber = getWalletBalanceImpsBucketNumber()
        // Each entry has the form "rewards^probabilities", for example "10_20_50^0.5_0.3_0.2".
        // There must be one entry for every wallet balance threshold, because the index is the
        // bucket number.
        val finalProbabilityString = w2eVariableRewardRuntimes!!.getRewardValueProbabilityRuntime()[walletBalanceBucketNumber].split("^")
        println("mediation log: adsSdk: w2eVariableReward: final probabilityString = $finalProbabilityString")
        rewardBucket = finalProbabilityString[0].split("_").map { it.toInt() }
        // Fractions are scaled to integer percents, so 0.5_0.3_0.2 becomes [50,30,20].
        probabilityBucket = finalProbabilityString[1].split("_").map { (it.toDouble()*100).roundToInt() }
        println("mediation log: adsSdk: w2eVariableReward: probability sum  = ${probabilityBucket.sum()}")
        // The runtime is accepted only when the percents add up to exactly 100. The drawing in
        // getRewardBasedOnProbability depends on that total.
        return probabilityBucket.sum() == 100
    }
}
