package in.mellavo;

import java.util.Arrays;
import java.util.Collection;

/**
 * Constants of the game's native side: the default notification channel, the fallback notification
 * priority runtime, the weekly-quest notification texts and the installers of DT (preloaded) builds.
 */
public class Constants {
    /**
     * Id and visible name of the channel that a notification gets when its name maps to no other.
     */
    public static final String NOTIFICATION_CHANNEL = "Daily Puzzle";

    /**
     * Used when the "notif_priority" runtime is missing: morning ids, a colon, then evening ids, each
     * list joined by "_" in priority order. 24, the default notification, comes last.
     */
    public static final String notif_opts_rt_default =
            "25_26_1_2_3_4_21_22_23_14_17_18_19_20_15_16_5_6_7_8_9_10_11_12_13_24:"
                    + "25_26_1_2_3_4_21_22_23_14_17_18_19_20_15_16_5_6_7_8_9_10_11_12_13_24";

    /**
     * Weekly-quest notification texts, three of each, picked by a random index 0 to 2. The first two
     * day-3 texts follow a percentage, as in "72% of your weekly quest...".
     */
    public static final String[] quest_heading_day1 = {"Your Weekly Quest is here!", "A new quest awaits!", "Quest unlocked!"};
    public static final String[] quest_text_day1 = {"Solve puzzles this week to win big rewards.", "Seven days, one quest, lots of rewards. Start now!", "Complete this week's quest and claim your prize."};
    public static final String[] quest_heading_day3 = {"Keep the quest going!", "Halfway there?", "Your quest is waiting!"};
    public static final String[] quest_text_day3 = {"of players have made progress on this week's quest. Join them!", "of the week's rewards are still up for grabs. Play now!", "A few more puzzles bring you closer to your quest reward."};
    public static final String[] quest_heading_day7 = {"Last day of the quest!", "Final call!", "Quest ends today!"};
    public static final String[] quest_text_day7 = {"Finish your weekly quest before it ends tonight.", "Only hours left to claim this week's quest reward.", "Don't miss out: complete your quest today!"};

    /**
     * Set by the manual test alarm of the magic popup.
     */
    public static boolean isNotifFromMagicPopup = false;

    /**
     * Installer package names of DT (Digital Turbine) preloaded builds.
     */
    public static final Collection<String> DT_BUILD_INSTALLER_PACKAGE_NAMES = Arrays.asList("com.digitalturbine.ignite");
}
