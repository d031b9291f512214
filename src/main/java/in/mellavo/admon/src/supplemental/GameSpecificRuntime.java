package in.mellavo.admon.src.supplemental;

import java.util.Arrays;

public class GameSpecificRuntime {

    /**
     * Rewarded video surfacing: payer and non-payer cohort buckets, then the video start puzzle and
     * the video cooldown, each for payers ("p" keys) and non-payers. Every game reads the same keys.
     */
    public static GameSpecificRuntimeConfig getRuntimeObjectForRV(int gameId) {
        return new GameSpecificRuntimeConfig(Arrays.asList("pcb", "npcb", "pvsp", "vsp", "pvcd", "vcd"), true);
    }
}
