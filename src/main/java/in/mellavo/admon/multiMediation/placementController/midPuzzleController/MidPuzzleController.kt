/*
 * Declares three methods, one with no parameters and two taking strings, whose bodies are all
 * empty, so every call does nothing.
 */
package `in`.mellavo.admon.multiMediation.placementController.midPuzzleController

class MidPuzzleController {
    fun setMidPuzzleEligible() {}

    fun sendMidPuzzleAdAvailableTracking(
        puzzleType: String,
        userCooldownTime: String,
        puzzleClearTime: String
    ) {

    }

    fun sendMidPuzzleAdGameViewRequestTracking(puzzleType: String) {

    }
}
