/*
 * Supplies the content for the app's local notifications as maps from string keys to text strings
 * and Android resource ids, and builds those maps fresh from literals on each call. notif_Json is
 * the entry point: it takes a numeric id, returns a fixed map for ids 23 through 35, and otherwise
 * defers to getMorningNotif or getEveningNotif. getMorningNotif first fetches today's themed map
 * from getMorningNotifByDay, places it beside six general morning maps and picks one by random
 * index, while getEveningNotif picks at random from thirty general evening maps. Every method
 * returns Object, so callers must cast the result back to Map<String,Object> and read values by
 * key name. The class has no fields, so no state carries over from one call to the next.
 */
package in.mellavo;

import in.crossy.daily_crossword.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and no fields. Every map it hands out is a new object, so a caller may
 * change the returned map without affecting later calls or other callers.
 */
public class Notif_Json {

    /**
     * Builds thirty evening maps and returns one of them, chosen by a random array index. All
     * thirty are constructed on every call and the unchosen ones become garbage at once, so the
     * cost of a call grows with the number of entries. Each entry uses the channel value "Evening
     * Default" and the name "evening_default". The result is typed Object and must be cast by the
     * caller.
     */
    public static Object getEveningNotif(){
        // The array is created with the raw type Map because Java does not allow generic array
        // creation such as new Map<String,Object>[]. Assigning it to Map<String,Object>[] is an
        // unchecked conversion. It compiles with a warning and is sound here only because every
        // element is a HashMap<String,Object>.
        Map<String,Object>[] evening_data_map = new Map[]{
                new HashMap<String, Object>()
                {{
                    // Index 0 of the evening array. Each element is a double-brace HashMap: an
                    // anonymous subclass of HashMap whose instance initializer runs these put
                    // calls, so the map is filled as it is constructed. The method is static, so
                    // the anonymous class captures no enclosing instance. The heading is the text
                    // followed by three code points, each turned into a String by
                    // Character.toChars. That call yields two chars (a surrogate pair) for a code
                    // point above 0xFFFF and one char otherwise.
                    put("headingText", "Stress is never a nice thing"+new String(Character.toChars(0x1F630))+new String(Character.toChars(0x1F614))+new String(Character.toChars(0x1F4A2)));
                    // Values under the color keys are color resource ids from the generated R
                    // class, autoboxed to Integer, not colour values. Whoever reads the map has to
                    // resolve them through Android resources. Every map in the class pairs a
                    // light-theme key with a "Dark" twin.
                    put("headingColor", R.color.blue_dark);
                    // The Dark key holds the variant meant for a dark theme. blue_dark goes with
                    // blue_light here and in each other blue-headed entry, so changing one colour
                    // of a pair without the other breaks the match between themes.
                    put("headingColorDark", R.color.blue_light);
                    // Sizes are stored as plain Integer values: 17 for the heading and 15 for the
                    // subheading in every map of the class. The code gives them no unit, so any
                    // unit comes from whoever applies them.
                    put("headingTextSize",17);
                    // subHeadingText is the longest string in each map and carries the body of the
                    // message. The shorter lines are singleText and the small variants.
                    put("subHeadingText","Kick back and relax with a puzzle on your favorite crossword app now!");
                    // The subheading colours are the same in every map: black for the normal theme
                    // and white for the dark one. Only the heading colours vary from entry to
                    // entry.
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    // singleText holds a short one-line message. In every map here its value
                    // matches smallSubHeadingText character for character, so an edit to one must
                    // be repeated in the other to keep them equal.
                    put("singleText", "Crosswords to the rescue!");
                    // ctaText is the button label. Across the class it is one of a small set of
                    // short imperative phrases ending in an exclamation mark.
                    put("ctaText", "Play Now!");
                    // smallView is a layout resource id, and every map in the class uses
                    // daily_notif_small. The same compact layout is offered whichever entry is
                    // chosen.
                    put("smallView", R.layout.daily_notif_small);
                    // ctaIcon and ctaIconDark are drawable ids following the same light/dark
                    // pairing as the colours. They are identical in every map of the class.
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // iconResource is the one drawable that varies. Neighbouring entries share it
                    // in runs: indices 0 and 1 use icon_03, and 2 and 3 use icon_15.
                    put("iconResource", R.drawable.notif_infra_icon_03);
                    put("smallSubHeadingText", "Crosswords to the rescue!");
                    // smallHeadingText repeats the heading by rebuilding the same concatenation
                    // instead of reusing the first string. The two equal only as long as both
                    // expressions are edited together.
                    put("smallHeadingText", "Stress is never a nice thing"+new String(Character.toChars(0x1F630))+new String(Character.toChars(0x1F614))+new String(Character.toChars(0x1F4A2)));
                    // The key here is the constant Constants.NOTIFICATION_CHANNEL, not a literal,
                    // so the map's channel entry follows whatever string that constant holds. The
                    // value is the channel label, which is the same for all thirty evening maps.
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    // notif_name is "evening_default" in all thirty evening maps, so the name
                    // alone cannot tell which of them was picked. Only the texts and icon differ.
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 1. It shares its blue colours and icon_03 with index 0 but has its own
                    // three code points after the heading.
                    put("headingText", "Looking to unwind?"+new String(Character.toChars(0x1F60C))+new String(Character.toChars(0x1F917))+new String(Character.toChars(0x262E)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    // The subheading, single text and CTA differ from index 0. The small variants
                    // below copy the heading and single text as usual.
                    put("subHeadingText","Blow off some steam with a quick puzzle on the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Maybe crosswords are on your mind?");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_03);
                    put("smallSubHeadingText", "Maybe crosswords are on your mind?");
                    put("smallHeadingText", "Looking to unwind?"+new String(Character.toChars(0x1F60C))+new String(Character.toChars(0x1F917))+new String(Character.toChars(0x262E)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 2, the first entry with the pink_dark and pink_light heading pair.
                    // Indices 2 and 3 share this pair and icon_15.
                    put("headingText", "Train your brain"+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x1F4AA))+new String(Character.toChars(0x1F680)));
                    put("headingColor", R.color.pink_dark);
                    put("headingColorDark", R.color.pink_light);
                    put("headingTextSize",17);
                    put("subHeadingText","With puzzles from Daily Themed Crossword, give your mind a run!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "These puzzles are a great workout!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_15 is used only by indices 2 and 3 in this method.
                    put("iconResource", R.drawable.notif_infra_icon_15);
                    put("smallSubHeadingText", "These puzzles are a great workout!");
                    put("smallHeadingText", "Train your brain"+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x1F4AA))+new String(Character.toChars(0x1F680)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 3. Its heading suffix reuses two of the code points from index 2 in a
                    // different order, built the same way through Character.toChars.
                    put("headingText", "The secret to getting smart?"+new String(Character.toChars(0x1F92B))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x1F4AA)));
                    put("headingColor", R.color.pink_dark);
                    put("headingColorDark", R.color.pink_light);
                    put("headingTextSize",17);
                    // This subheading ends with a trailing space, which is kept inside the stored
                    // string.
                    put("subHeadingText","Puzzles! What better way to workout your brain? Play Daily Themed Crossword now to get those juices flowing! ");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "The answer is a simple one...");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_15);
                    put("smallSubHeadingText", "The answer is a simple one...");
                    put("smallHeadingText", "The secret to getting smart?"+new String(Character.toChars(0x1F92B))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x1F4AA)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 4 starts a run of three entries, 4 through 6, that share the blue
                    // pair, icon_16 and the same three suffix code points. Only their texts tell
                    // them apart.
                    put("headingText", "Fancy yourself a wordsmith?"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Test your vocabulary by solving from over 2000 free puzzles on the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Then these puzzles are just for you!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_16 appears only in indices 4, 5 and 6.
                    put("iconResource", R.drawable.notif_infra_icon_16);
                    put("smallSubHeadingText", "Then these puzzles are just for you!");
                    put("smallHeadingText", "Fancy yourself a wordsmith?"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 5. Apart from the wording, its values are the same as index 4's,
                    // including the suffix code points.
                    put("headingText", "Become a crossword pro"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Start now by picking and solving from thousands of free puzzles from the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "All it takes is a puzzle a day!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_16);
                    put("smallSubHeadingText", "All it takes is a puzzle a day!");
                    put("smallHeadingText", "Become a crossword pro"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 6, the last of the icon_16 run.
                    put("headingText", "Wake the cruciverbalist in you"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    // The percentage inside this subheading is fixed text and is not computed from
                    // any data.
                    put("subHeadingText","Prove your mastery and join the top 75% users who have solved today's puzzle on the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Solve this crossword and these clues!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_16);
                    put("smallSubHeadingText", "Solve this crossword and these clues!");
                    put("smallHeadingText", "Wake the cruciverbalist in you"+new String(Character.toChars(0x1F914))+new String(Character.toChars(0x1F4AD))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 7 starts a run of three, 7 through 9, with the orange_dark heading
                    // colour, yellow_ochre for the dark theme, icon_02, and a shared
                    // three-code-point suffix.
                    put("headingText", "Be kind to your mind"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put("headingColor", R.color.orange_dark);
                    // In this pair the dark-theme colour has a different name stem than the light
                    // one, so the usual _dark and _light naming does not hold for it.
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Play Daily Themed Crossword now and find puzzles made just for you!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "We know how to help it unwind!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_02 is used by indices 7, 8 and 9 here and also by map 24 in notif_Json.
                    put("iconResource", R.drawable.notif_infra_icon_02);
                    put("smallSubHeadingText", "We know how to help it unwind!");
                    put("smallHeadingText", "Be kind to your mind"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 8, with the same colours, icon and suffix as index 7.
                    put("headingText", "Your mind deserves a treat"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Play Daily Themed Crossword now! Our puzzles are absolutely, positively delectable!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "And we know of the perfect snack!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_02);
                    put("smallSubHeadingText", "And we know of the perfect snack!");
                    put("smallHeadingText", "Your mind deserves a treat"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 9, the last of the icon_02 run.
                    put("headingText", "Show your mind some love"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Learn something new today by cracking a puzzle on the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "With puzzles that go over and above!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_02);
                    put("smallSubHeadingText", "With puzzles that go over and above!");
                    put("smallHeadingText", "Show your mind some love"+new String(Character.toChars(0x1F44A))+new String(Character.toChars(0x1F9E0))+new String(Character.toChars(0x2763)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 10 starts the longest run, 10 through 15, with red_sharp for the
                    // heading, peachy_pink for the dark theme and icon_17. Indices 10 to 14 also
                    // share one three-code-point suffix.
                    put("headingText", "We miss you 3000"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Login and pick from thousands of free puzzles on the Daily Themed Crossword app to get back into the groove!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Feels like forever since we saw you!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_17 is used by six evening entries, indices 10 through 15, and by no
                    // morning or numbered map.
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "Feels like forever since we saw you!");
                    put("smallHeadingText", "We miss you 3000"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 11, with the same red pair, icon and suffix as index 10.
                    put("headingText", "We can't stop thinking about you"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Come back to the Daily Themed Crossword app and play! We promise it'll make your day!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Feels like forever since you solved your last clue!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "Feels like forever since you solved your last clue!");
                    put("smallHeadingText", "We can't stop thinking about you"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 12. The # character in the heading is plain text in a Java string and
                    // needs no escaping.
                    put("headingText", "You'll always be our #1"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Log back in to the Daily Themed Crossword app and start acing puzzles again!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Play crosswords for unlimited fun!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "Play crosswords for unlimited fun!");
                    put("smallHeadingText", "You'll always be our #1"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 13. Apart from the heading, every value in this map is the same as in
                    // index 14: subheading, single text, CTA and small subheading.
                    put("headingText", "You've been away forever"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    // This subheading is identical to the one in index 14. If one is reworded,
                    // decide on purpose whether the other should change too.
                    put("subHeadingText","Login to Daily Themed Crossword and pick from thousands of free puzzles to get back into your groove!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "It's time to come home!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "It's time to come home!");
                    put("smallHeadingText", "You've been away forever"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 14. It differs from index 13 only in its heading text and the small
                    // heading that copies it.
                    put("headingText", "You've been gone too long"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Login to Daily Themed Crossword and pick from thousands of free puzzles to get back into your groove!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "It's time to come home!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "It's time to come home!");
                    put("smallHeadingText", "You've been gone too long"+new String(Character.toChars(0x1F551))+new String(Character.toChars(0x1F625))+new String(Character.toChars(0x1F494)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 15 keeps the red pair and icon_17 but uses its own three suffix code
                    // points, unlike indices 10 to 14.
                    put("headingText", "Who's our favorite player?"+new String(Character.toChars(0x1F60D))+new String(Character.toChars(0x1F92D))+new String(Character.toChars(0x1F607)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    // The subheading starts by answering the heading's question and ends with a
                    // trailing space stored in the string.
                    put("subHeadingText","It's you! Log back in to the Daily Themed Crossword app and continue puzzling! ");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "It's a secret, don't tell anybody...");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_17);
                    put("smallSubHeadingText", "It's a secret, don't tell anybody...");
                    put("smallHeadingText", "Who's our favorite player?"+new String(Character.toChars(0x1F60D))+new String(Character.toChars(0x1F92D))+new String(Character.toChars(0x1F607)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 16 starts a run of three, 16 through 18, that return to the orange and
                    // yellow_ochre pair, use icon_08 and share one suffix.
                    put("headingText", "You've got a fab vocab"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Play puzzles on the Daily Themed Crossword app, which have over 20,000 unique words!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Want to hone it further?");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_08 is used by indices 16, 17 and 18 and also by map 30 in notif_Json.
                    put("iconResource", R.drawable.notif_infra_icon_08);
                    put("smallSubHeadingText", "Want to hone it further?");
                    put("smallHeadingText", "You've got a fab vocab"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 17. Its CTA text differs from index 16, while its colours, icon and
                    // suffix are the same.
                    put("headingText", "Learning is fun"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Learning while playing! Try a puzzle on the Daily Themed Crossword app to learn something new!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "But do you know what's even better?");
                    put("ctaText", "Try Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_08);
                    put("smallSubHeadingText", "But do you know what's even better?");
                    put("smallHeadingText", "Learning is fun"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 18, the last of the icon_08 run.
                    put("headingText", "Learn on the go"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Differentiate Ohno and Ono like never before! Try a puzzle on the Daily Themed Crossword app now!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "And grow with the flow!");
                    put("ctaText", "Try Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_08);
                    put("smallSubHeadingText", "And grow with the flow!");
                    put("smallHeadingText", "Learn on the go"+new String(Character.toChars(0x1F604))+new String(Character.toChars(0x1F60B))+new String(Character.toChars(0x1F4DA)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 19 starts the icon_20 run, 19 through 21, still in the orange pair.
                    put("headingText", "Over 5 million love our game"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F495))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Join in on the fun by logging in to the Daily Themed Crossword app and trying our delightful puzzles!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "See what the fuss is about!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_20);
                    put("smallSubHeadingText", "See what the fuss is about!");
                    put("smallHeadingText", "Over 5 million love our game"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F495))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 20. The first and last suffix code points match indices 19 and 21, but
                    // the middle one differs.
                    put("headingText", "700,000 puzzle lovers everyday"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F631))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    // The subheading is written to continue the single-text line below it, so the
                    // two read as one sentence split across fields.
                    put("subHeadingText","The amazing crosswords on the Daily Themed Crossword app! Solve one now and see what the fuss is about!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "The secret that gets them to play?");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_20);
                    put("smallSubHeadingText", "The secret that gets them to play?");
                    put("smallHeadingText", "700,000 puzzle lovers everyday"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F631))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 21, the last of the icon_20 run. Its suffix repeats index 19's code
                    // points exactly.
                    put("headingText", "Millions have rated us 5/5"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F495))+new String(Character.toChars(0x1F4AF)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Try puzzles on the Daily Themed Crossword app and see what the fuss is all about!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Don't you want to find out why?");
                    put("ctaText", "Try Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_20);
                    put("smallSubHeadingText", "Don't you want to find out why?");
                    put("smallHeadingText", "Millions have rated us 5/5"+new String(Character.toChars(0x1F92F))+new String(Character.toChars(0x1F495))+new String(Character.toChars(0x1F4AF)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 22 and index 23 use the red pair with icon_21. They are the only two
                    // entries whose CTA text is "Join Now!".
                    put("headingText", "Come hang out with us"+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F49F))+new String(Character.toChars(0x1F4AC)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Daily Themed Crossword has a 100,000-strong family on Instagram who'd love to have you!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "We promise it's a lot of fun!");
                    put("ctaText", "Join Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_21 appears only in indices 22 and 23.
                    put("iconResource", R.drawable.notif_infra_icon_21);
                    put("smallSubHeadingText", "We promise it's a lot of fun!");
                    put("smallHeadingText", "Come hang out with us"+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F49F))+new String(Character.toChars(0x1F4AC)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 23. Its heading ends with three code points that are not used in index
                    // 22.
                    put("headingText", "Looking for more crossword fun?"+new String(Character.toChars(0x1F50E))+new String(Character.toChars(0x1F9D0))+new String(Character.toChars(0x1F973)));
                    put("headingColor", R.color.red_sharp);
                    put("headingColorDark", R.color.peachy_pink);
                    put("headingTextSize",17);
                    put("subHeadingText","Over 100,000 players follow Daily Themed Crossword on Instagram for tips and tricks!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "We got your back!");
                    put("ctaText", "Join Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_21);
                    put("smallSubHeadingText", "We got your back!");
                    put("smallHeadingText", "Looking for more crossword fun?"+new String(Character.toChars(0x1F50E))+new String(Character.toChars(0x1F9D0))+new String(Character.toChars(0x1F973)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 24 starts the final run, 24 through 29, with the blue pair and
                    // icon_05. Each of these six entries has its own suffix code points.
                    put("headingText", "Crosswords. Shaken, not stirred."+new String(Character.toChars(0x1F574))+new String(Character.toChars(0x1F378))+new String(Character.toChars(0x1F60E)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Play the James Bond Pack now and test your knowledge on the world's most famous spy!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "The name's Bond. James Bond.");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_05 covers indices 24 to 29 and is also used by map 27 in notif_Json.
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "The name's Bond. James Bond.");
                    put("smallHeadingText", "Crosswords. Shaken, not stirred."+new String(Character.toChars(0x1F574))+new String(Character.toChars(0x1F378))+new String(Character.toChars(0x1F60E)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 25, in the icon_05 run.
                    put("headingText", "Bazinga! Nerd alert!"+new String(Character.toChars(0x1F913))+new String(Character.toChars(0x1F468))+new String(Character.toChars(0x1F596)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Unravel the Pack Paradox by solving these puzzles inspired by The Big Bang Theory!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Save your spot on the couch");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "Save your spot on the couch");
                    put("smallHeadingText", "Bazinga! Nerd alert!"+new String(Character.toChars(0x1F913))+new String(Character.toChars(0x1F468))+new String(Character.toChars(0x1F596)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    put("headingText", "Hey, how you doin'?"+new String(Character.toChars(0x1F64))+new String(Character.toChars(0x1F44B))+new String(Character.toChars(0x1F60E)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Joey doesn't like sharing food but we love sharing our crosswords! Play the Friends Pack now!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Come back, we are not on a break!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // Index 26 is another icon_05 entry with the blue colour pair.
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "Come back, we are not on a break!");
                    put("smallHeadingText", "Hey, how you doin'?"+new String(Character.toChars(0x1F64))+new String(Character.toChars(0x1F44B))+new String(Character.toChars(0x1F60E)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 27. Its subheading below ends with a trailing space.
                    put("headingText", "How I Met My Fav Crossword app"+new String(Character.toChars(0x1F970))+new String(Character.toChars(0x1F60D))+new String(Character.toChars(0x1F495)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","By suiting up and playing the Legen...wait for it...Dary Pack! ");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Kids...it's simple...");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "Kids...it's simple...");
                    put("smallHeadingText", "How I Met My Fav Crossword app"+new String(Character.toChars(0x1F970))+new String(Character.toChars(0x1F60D))+new String(Character.toChars(0x1F495)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 28. Its first suffix code point, 0x270D, is below 0x10000, so
                    // Character.toChars returns a single char for it rather than a surrogate pair.
                    put("headingText", "Do or do not, there is no try"+new String(Character.toChars(0x270D))+new String(Character.toChars(0x1F44F))+new String(Character.toChars(0x1F624)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","May the force be with you as you solve the Star Wars Pack and learn all about the Jedis and the Siths!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "This is the way...");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "This is the way...");
                    put("smallHeadingText", "Do or do not, there is no try"+new String(Character.toChars(0x270D))+new String(Character.toChars(0x1F44F))+new String(Character.toChars(0x1F624)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 29, the last element. The array literal ends here, so the array holds
                    // 30 maps with valid indices 0 through 29.
                    put("headingText", "Meet the boy who lived..."+new String(Character.toChars(0x1F9D9))+new String(Character.toChars(0x1F62E))+new String(Character.toChars(0x1F92F)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Feel the magic in the air as you enter the wizarding world and solve the puzzles in our Pottermania Pack!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Here's your letter to Hogwarts...");
                    put("ctaText", "Enter Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_05);
                    put("smallSubHeadingText", "Here's your letter to Hogwarts...");
                    put("smallHeadingText", "Meet the boy who lived..."+new String(Character.toChars(0x1F9D9))+new String(Character.toChars(0x1F62E))+new String(Character.toChars(0x1F92F)));
                    put(Constants.NOTIFICATION_CHANNEL, "Evening Default");
                    put("notif_name", "evening_default");
                }}
        };
        // The random integer is used directly as the array index, so it must fall within 0 to 29.
        // If entries are added or removed, the bounds passed here must change with the array
        // length.
        return evening_data_map[Util.getRandomIntInRange(0, 30)];
    }
    /**
     * Returns either today's weekday-themed morning map or one of six general morning maps, chosen
     * by a random index over a seven-slot array. The themed map is computed before the array is
     * built, because it is the array's first element. All six general maps share the channel value
     * "Morning Default" and the name "morning_default", and so does the themed map, so the name
     * does not tell them apart.
     */
    public static Object getMorningNotif(){
        // Calendar.getInstance uses the default time zone and locale, so the weekday is the
        // device's local one. DAY_OF_WEEK is always one of the seven constants SUNDAY through
        // SATURDAY, which are 1 through 7.
        int d= Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The unchecked cast is sound because getMorningNotifByDay stores only
        // HashMap<String,Object> values. Every DAY_OF_WEEK value has a key there, so morn is never
        // null on this path.
        Map<String,Object> morn= (Map<String, Object>) getMorningNotifByDay(d);
        // As in the evening method, a raw Map array is needed because generic array creation is
        // not allowed.
        Map<String,Object>[] morning_Data_map = new Map[]{
                morn,
                new HashMap<String, Object>()
                {{
                    // Index 1, the first general morning map. Indices 1 to 3 use the orange and
                    // yellow_ochre pair, icon_18 and the same three suffix code points.
                    put("headingText", "You should reward yourself"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Daily Themed Crosswords are here to make your day. Play our rewarding puzzles for great fun!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "You've definitely earned it!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_18 is used only by indices 1, 2 and 3 of the morning array.
                    put("iconResource", R.drawable.notif_infra_icon_18);
                    put("smallSubHeadingText", "You've definitely earned it!");
                    put("smallHeadingText", "You should reward yourself"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 2. Its CTA text "Explore!" appears in no other map of the class.
                    put("headingText", "Some cool content is calling"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","Play Daily Themed Crossword now and explore thousands of free puzzles! There's something for everyone!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "These puzzles have your name on them!");
                    put("ctaText", "Explore!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_18);
                    put("smallSubHeadingText", "These puzzles have your name on them!");
                    put("smallHeadingText", "Some cool content is calling"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 3, the last of the icon_18 run. Its heading contains an all-capitals
                    // word as plain text.
                    put("headingText", "It's all FREE"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put("headingColor", R.color.orange_dark);
                    put("headingColorDark", R.color.yellow_ochre);
                    put("headingTextSize",17);
                    put("subHeadingText","All you have to do is open the Daily Themed Crossword app and pick a puzzle to play!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "You read that right!");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_18);
                    put("smallSubHeadingText", "You read that right!");
                    put("smallHeadingText", "It's all FREE"+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x1F973))+new String(Character.toChars(0x1F604)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 4 starts the blue run, 4 through 6, with icon_19. Each of the three
                    // has its own suffix code points.
                    put("headingText", "You're one in a million"+new String(Character.toChars(0x1F97A))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F929)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","These Daily Themed Crossword puzzles have been made just for you! Give them a shot now!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "So we have something special in mind...");
                    put("ctaText", "Play Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    // icon_19 appears only in indices 4, 5 and 6.
                    put("iconResource", R.drawable.notif_infra_icon_19);
                    put("smallSubHeadingText", "So we have something special in mind...");
                    put("smallHeadingText", "You're one in a million"+new String(Character.toChars(0x1F97A))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F929)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 5. The ellipsis in its single text is three ASCII dots, not one
                    // Unicode character.
                    put("headingText", "Secret to a fantabulous day?"+new String(Character.toChars(0x1F92B))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F917)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    // The wording of this subheading is kept exactly as stored.
                    put("subHeadingText","Delectable puzzles on Daily Themed Crossword! So log in get solving!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "Shhh...don't tell anybody");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_19);
                    put("smallSubHeadingText", "Shhh...don't tell anybody");
                    put("smallHeadingText", "Secret to a fantabulous day?"+new String(Character.toChars(0x1F92B))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F917)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }},
                new HashMap<String, Object>()
                {{
                    // Index 6, the last general morning map.
                    put("headingText", "You're now part of the family"+new String(Character.toChars(0x1F468))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F389)));
                    put("headingColor", R.color.blue_dark);
                    put("headingColorDark", R.color.blue_light);
                    put("headingTextSize",17);
                    put("subHeadingText","Join over 5 million worldwide and solve today's puzzles on the Daily Themed Crossword app!");
                    put("subHeadingColor", R.color.black);
                    put("subHeadingColorDark", R.color.white);
                    put("subHeadingTextSize",15);
                    put("singleText", "And nothing is more important than family!");
                    put("ctaText", "Solve Now!");
                    put("smallView", R.layout.daily_notif_small);
                    put("ctaIcon", R.drawable.notif_infra_cta_icon);
                    put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
                    put("iconResource", R.drawable.notif_infra_icon_19);
                    put("smallSubHeadingText", "And nothing is more important than family!");
                    put("smallHeadingText", "You're now part of the family"+new String(Character.toChars(0x1F468))+new String(Character.toChars(0x1F607))+new String(Character.toChars(0x1F389)));
                    put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
                    put("notif_name", "morning_default");
                }}
        };
        // The array holds seven maps, today's themed one at index 0 and six general ones, so valid
        // indices are 0 through 6. The themed map is returned only when the random index is 0, and
        // any change to the array length needs the bounds here changed too.
        return morning_Data_map[Util.getRandomIntInRange(0, 7)];
    }
    /**
     * Maps a Calendar day-of-week value to that day's themed morning map. It builds all seven maps
     * on every call and looks up the requested day with HashMap.get. For a day outside the seven
     * Calendar constants, for example 0 or 8, get returns null, so callers that pass a computed
     * day must handle null.
     */
    public static Object getMorningNotifByDay(int day){
        // Keys are the Calendar day constants, autoboxed to Integer. Lookup therefore needs an int
        // in that same numbering, where SUNDAY is 1, not a zero-based or Monday-first index.
        Map<Integer,Object> map=new HashMap<>();
        map.put(Calendar.MONDAY,new HashMap<String, Object>()
        {{
            // Calendar.MONDAY. The seven day maps share the blue heading pair and icon_14. Only
            // the texts, suffix code points and CTA text vary by day.
            put("headingText", "Music makes for great Mondays"+new String(Character.toChars(0x1F3B8))+new String(Character.toChars(0x1F3B9))+new String(Character.toChars(0x1F3BA)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Hum along to your favorite tune as you solve puzzles on Music Mondays!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Crosswords make them even better!");
            put("ctaText", "Solve Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            // icon_14 is used by all seven weekday maps and by no other map in the class.
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "Crosswords make them even better!");
            put("smallHeadingText", "Music makes for great Mondays"+new String(Character.toChars(0x1F3B8))+new String(Character.toChars(0x1F3B9))+new String(Character.toChars(0x1F3BA)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        map.put(Calendar.TUESDAY,new HashMap<String, Object>()
        {{
            // Calendar.TUESDAY. The first suffix code point, 0x26BE, is below 0x10000, so it
            // becomes a single char.
            put("headingText", "Sports buffs unite"+new String(Character.toChars(0x26BE))+new String(Character.toChars(0x1F3C0))+new String(Character.toChars(0x1F3C8)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Sports Tuesday puzzles on Daily Themed Crossword will take you directly courtside!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "These crosswords are made to delight!");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "These crosswords are made to delight!");
            put("smallHeadingText", "Sports buffs unite"+new String(Character.toChars(0x26BE))+new String(Character.toChars(0x1F3C0))+new String(Character.toChars(0x1F3C8)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        map.put(Calendar.WEDNESDAY,new HashMap<String, Object>()
        {{
            // Calendar.WEDNESDAY. Its CTA text "Play!" is the shortest label in the class.
            put("headingText", "Feeling like a couch potato?"+new String(Character.toChars(0x1F6CB))+new String(Character.toChars(0x1F954))+new String(Character.toChars(0x1F62A)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Television Wednesdays are here with all your favorite actors and shows! Play a puzzle now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Our telly crosswords are a tap away!");
            put("ctaText", "Play!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "Our telly crosswords are a tap away!");
            put("smallHeadingText", "Feeling like a couch potato?"+new String(Character.toChars(0x1F6CB))+new String(Character.toChars(0x1F954))+new String(Character.toChars(0x1F62A)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        map.put(Calendar.THURSDAY,new HashMap<String, Object>()
        {{
            // Calendar.THURSDAY, with its own three suffix code points.
            put("headingText", "We heard you're a movie buff"+new String(Character.toChars(0x1F3A5))+new String(Character.toChars(0x1F39E))+new String(Character.toChars(0x1F3AC)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Land in Hollywood with Movie Thursdays puzzles on the Daily Themed Crossword app! Try a puzzle now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Test your trivia knowledge now!");
            put("ctaText", "Try Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "Test your trivia knowledge now!");
            put("smallHeadingText", "We heard you're a movie buff"+new String(Character.toChars(0x1F3A5))+new String(Character.toChars(0x1F39E))+new String(Character.toChars(0x1F3AC)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        map.put(Calendar.FRIDAY,new HashMap<String, Object>()
        {{
            // Calendar.FRIDAY. Its single text is identical to that of evening index 4, so the two
            // notifications can show the same short line.
            put("headingText", "Are you the studious sort?"+new String(Character.toChars(0x1F469))+new String(Character.toChars(0x1F4D6))+new String(Character.toChars(0x1F393)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Your thinking caps are sure to come to use for the Academic Friday puzzle on Daily Themed Crossword!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Then these puzzles are just for you!");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "Then these puzzles are just for you!");
            put("smallHeadingText", "Are you the studious sort?"+new String(Character.toChars(0x1F469))+new String(Character.toChars(0x1F4D6))+new String(Character.toChars(0x1F393)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        map.put(Calendar.SATURDAY,new HashMap<String, Object>()
        {{
            // Calendar.SATURDAY. The first suffix code point, 0x1FAA9, is above 0xFFFF and is
            // converted to a surrogate pair.
            put("headingText", "Up for a blast from the past?"+new String(Character.toChars(0x1FAA9))+new String(Character.toChars(0x1F483))+new String(Character.toChars(0x1F4FA)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Relive the good ol' days with Retro Saturdays on the Daily Themed Crossword app! Play a puzzle now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "These puzzles will take you back in time!");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "These puzzles will take you back in time!");
            put("smallHeadingText", "Up for a blast from the past?"+new String(Character.toChars(0x1FAA9))+new String(Character.toChars(0x1F483))+new String(Character.toChars(0x1F4FA)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        // Calendar.SUNDAY, which Calendar numbers 1. It is the last key added, bringing the map to
        // seven entries.
        map.put(Calendar.SUNDAY,new HashMap<String, Object>()
        {{
            put("headingText", "Pandora's Box is calling you..."+new String(Character.toChars(0x1F92D))+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x2753)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","It's a Daily Themed Crossword puzzle! It's Mixed Bag Sunday, where there's a crossword for everybody!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Open now to see what's inside...");
            put("ctaText", "Try Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_14);
            put("smallSubHeadingText", "Open now to see what's inside...");
            put("smallHeadingText", "Pandora's Box is calling you..."+new String(Character.toChars(0x1F92D))+new String(Character.toChars(0x1F381))+new String(Character.toChars(0x2753)));
            put(Constants.NOTIFICATION_CHANNEL, "Morning Default");
            put("notif_name", "morning_default");
        }});
        // Returns the stored Object without a cast. getMorningNotif does the cast to
        // Map<String,Object>.
        return map.get(day);
    }
    /**
     * Resolves a numeric notification id to its content map. It builds thirteen fixed maps under
     * keys 23 through 35 on every call, before checking the id, even when the id is 36 or 37 and
     * those maps go unused. Ids with a fixed map get that map, 36 and 37 go to the random morning
     * and evening pickers, and every other id goes to getMorningNotif. A call therefore never
     * returns null, as long as Calendar yields a known weekday.
     */
    public static Object notif_Json(int count){
        // The quest name is fetched on every call, whatever the id, because map 32 below reads it
        // when the map is built. The value is fixed at that moment, so a name that changes later
        // does not affect a map already returned.
        String weeklyQuest=Game.getWeeklyQuestName();
        // Integer keys come from autoboxing the int literals. Lookup by count therefore matches on
        // numeric value.
        Map<Integer,Object> map=new HashMap<>();
        map.put(23,new HashMap<String, Object>()
        {{
            // Key 23. Unlike the morning and evening maps, the numbered maps put a code point
            // before the heading text, and some add more after it.
            put("headingText",  new String(Character.toChars(0x1F92D))+"You've left something behind");
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            put("subHeadingText","Play Daily Themed Crossword and claim your free coins now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Collect it before it's gone!");
            put("ctaText", "Claim Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            // The numbered maps use icon_01 through icon_13 in key order, from 23 up to 35.
            put("iconResource", R.drawable.notif_infra_icon_01);
            put("smallSubHeadingText", "Collect it before it's gone!");
            put("smallHeadingText", new String(Character.toChars(0x1F92D))+"You've left something behind");
            // The channel values here vary by purpose: "Puzzle Recall", "Game Nudge", "Bonus
            // Reward", "Daily Puzzle" and "Weekly Quest" all appear among keys 23 to 35.
            put(Constants.NOTIFICATION_CHANNEL, "Puzzle Recall");
            // The name "come_back_notif" is used only by key 23. Key 24 uses the similar but
            // distinct "come_back_notif2".
            put("notif_name", "come_back_notif");
        }});
        map.put(24,new HashMap<String, Object>()
        {{
            // Key 24 wraps its heading text with one code point on each side.
            put("headingText", new String(Character.toChars(0x1F9E0))+"Is your IQ high enough?"+new String(Character.toChars(0x1F913)));
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            put("subHeadingText","Play Daily Themed Crossword now to find out if you have what it takes!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Only the smartest can solve...");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_02);
            put("smallSubHeadingText", "Only the smartest can solve...");
            put("smallHeadingText", new String(Character.toChars(0x1F9E0))+"Is your IQ high enough?"+new String(Character.toChars(0x1F913)));
            put(Constants.NOTIFICATION_CHANNEL, "Puzzle Recall");
            put("notif_name", "come_back_notif2");
        }});
        map.put(25,new HashMap<String, Object>()
        {{
            // Key 25 is in the "Puzzle Recall" channel, but its name "socialNudge_notif" is shared
            // with key 27, which is in "Game Nudge". Code that groups by name sees the two
            // together, while code that groups by channel does not.
            put("headingText", new String(Character.toChars(0x1F645))+"Say no to worries"+new String(Character.toChars(0x1F614))+new String(Character.toChars(0x1F915)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Play Daily Themed Crossword now to sit back and de-stress!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "With this simple trick...");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_03);
            put("smallSubHeadingText", "With this simple trick...");
            put("smallHeadingText", new String(Character.toChars(0x1F645))+"Say no to worries"+new String(Character.toChars(0x1F614))+new String(Character.toChars(0x1F915)));
            put(Constants.NOTIFICATION_CHANNEL, "Puzzle Recall");
            put("notif_name", "socialNudge_notif");
        }});
        map.put(26,new HashMap<String, Object>()
        {{
            // Key 26, the only map named "Word_reveal_notif".
            put("headingText", new String(Character.toChars(0x1F914))+"Stuck on a word?"+new String(Character.toChars(0x1F928))+new String(Character.toChars(0x1F912)));
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            put("subHeadingText","We've revealed the answer for you! Open the Daily Themed Crossword app and continue playing now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Don't worry, we've got your back!");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_04);
            put("smallSubHeadingText", "Don't worry, we've got your back!");
            put("smallHeadingText", new String(Character.toChars(0x1F914))+"Stuck on a word?"+new String(Character.toChars(0x1F928))+new String(Character.toChars(0x1F912)));
            put(Constants.NOTIFICATION_CHANNEL, "Game Nudge");
            // The name here starts with a capital W, so code comparing names exactly must use that
            // case.
            put("notif_name", "Word_reveal_notif");
        }});
        map.put(27,new HashMap<String, Object>()
        {{
            // Key 27. Its heading has only a leading code point and no suffix.
            put("headingText", new String(Character.toChars(0x1F92B))+"The secret to a looong life?");
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Play Daily Themed Crossword now and solve puzzles to keep your mind active and engaged!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "A thriving, healthy mind!");
            // "Unlock Secret!" is the only two-word CTA label in this method that does not end in
            // "Now!", apart from "Maintain Streak!".
            put("ctaText", "Unlock Secret!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_05);
            put("smallSubHeadingText", "A thriving, healthy mind!");
            put("smallHeadingText", new String(Character.toChars(0x1F92B))+"The secret to a looong life?");
            put(Constants.NOTIFICATION_CHANNEL, "Game Nudge");
            put("notif_name", "socialNudge_notif");
        }});
        map.put(28,new HashMap<String, Object>()
        {{
            // Key 28, one of two maps named "D0_reward_proximity_notif". Key 29 is the other, and
            // both are in the "Bonus Reward" channel.
            put("headingText", new String(Character.toChars(0x1F90F))+"You're almost there"+new String(Character.toChars(0x1F97A))+new String(Character.toChars(0x1F973)));
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Maybe this free word will help you! Open the Daily Themed Crossword app and continue playing now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Don't stop now!");
            put("ctaText", "Play Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_06);
            put("smallSubHeadingText", "Don't stop now!");
            put("smallHeadingText", new String(Character.toChars(0x1F90F))+"You're almost there"+new String(Character.toChars(0x1F97A))+new String(Character.toChars(0x1F973)));
            put(Constants.NOTIFICATION_CHANNEL, "Bonus Reward");
            put("notif_name", "D0_reward_proximity_notif");
        }});
        map.put(29,new HashMap<String, Object>()
        {{
            // Key 29. Its single text states a fixed percentage that is not computed from any
            // data.
            put("headingText", new String(Character.toChars(0x1F929))+"Keep your eyes on the prize");
            put("headingColor", R.color.blue_dark);
            put("headingColorDark", R.color.blue_light);
            put("headingTextSize",17);
            put("subHeadingText","Your reward is ready. Open the Daily Themed Crossword app and complete the crossword to claim!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Over 65% have claimed theirs!");
            put("ctaText", "Complete Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_07);
            put("smallSubHeadingText", "Over 65% have claimed theirs!");
            put("smallHeadingText", new String(Character.toChars(0x1F929))+"Keep your eyes on the prize");
            put(Constants.NOTIFICATION_CHANNEL, "Bonus Reward");
            put("notif_name", "D0_reward_proximity_notif");
        }});
        map.put(30,new HashMap<String, Object>()
        {{
            // Key 30. The leading code point 0x261D is below 0x10000, so it is a single char. Keys
            // 30 and 31 share the name "Daily_puzzle_notif" and the "Daily Puzzle" channel.
            put("headingText", new String(Character.toChars(0x261D))+"Know what takes just 1 min?"+new String(Character.toChars(0x1F60B)));
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            // The figures inside this text are fixed literals.
            put("subHeadingText","Our bite-sized, mini crossword which over 95% of players beat every day! Finish now to maintain your streak!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "..and fits on the palm of your hand?");
            put("ctaText", "Maintain Streak!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_08);
            put("smallSubHeadingText", "..and fits on the palm of your hand?");
            put("smallHeadingText", new String(Character.toChars(0x261D))+"Know what takes just 1 min?"+new String(Character.toChars(0x1F60B)));
            put(Constants.NOTIFICATION_CHANNEL, "Daily Puzzle");
            put("notif_name", "Daily_puzzle_notif");
        }});
        map.put(31,new HashMap<String, Object>()
        {{
            // Key 31, the second "Daily_puzzle_notif" map. It has the same CTA text as key 30.
            put("headingText", new String(Character.toChars(0x1F60E))+"Ready for the big leagues?");
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            // The grid size in this text is part of the literal and is not read from any puzzle.
            put("subHeadingText","Maintain your streak by joining the 70% of players who have solved our 13x13 crossword today!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Here's how you prove yourself...");
            put("ctaText", "Maintain Streak!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_09);
            put("smallSubHeadingText", "Here's how you prove yourself...");
            put("smallHeadingText", new String(Character.toChars(0x1F60E))+"Ready for the big leagues?");
            put(Constants.NOTIFICATION_CHANNEL, "Daily Puzzle");
            put("notif_name", "Daily_puzzle_notif");
        }});
        map.put(32,new HashMap<String, Object>()
        {{
            // Key 32, the only map whose text depends on runtime data. It is also the only map in
            // the "Weekly Quest" channel.
            put("headingText", new String(Character.toChars(0x1F5FA))+"Embark on a grand quest like Frodo!"+new String(Character.toChars(0x1F9ED))+new String(Character.toChars(0x1F9D0)));
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            // The quest name is inserted by string concatenation. If getWeeklyQuestName returns
            // null, Java concatenation inserts the four letters "null" rather than throwing.
            put("subHeadingText","Begin the "+ weeklyQuest +" now and learn amazing facts by solving crosswords!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "Unearth the ultimate treasure!");
            put("ctaText", "Embark Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_10);
            put("smallSubHeadingText", "Unearth the ultimate treasure!");
            put("smallHeadingText", new String(Character.toChars(0x1F5FA))+"Embark on a grand quest like Frodo!"+new String(Character.toChars(0x1F9ED))+new String(Character.toChars(0x1F9D0)));
            put(Constants.NOTIFICATION_CHANNEL, "Weekly Quest");
            // "WQ_ftue_notif" is used only by key 32.
            put("notif_name", "WQ_ftue_notif");
        }});
        map.put(33,new HashMap<String, Object>()
        {{
            // Key 33, with the red pair. The same code point, 0x2764, appears on both sides of the
            // heading.
            put("headingText", new String(Character.toChars(0x2764))+"We will alwaaays loove you"+new String(Character.toChars(0x2764)));
            put("headingColor", R.color.red_sharp);
            put("headingColorDark", R.color.peachy_pink);
            put("headingTextSize",17);
            put("subHeadingText","It's waiting for you inside the Daily Themed Crossword app! Play now to claim it!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "So we got you a special gift!");
            put("ctaText", "Claim Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_11);
            put("smallSubHeadingText", "So we got you a special gift!");
            put("smallHeadingText", new String(Character.toChars(0x2764))+"We will alwaaays loove you"+new String(Character.toChars(0x2764)));
            put(Constants.NOTIFICATION_CHANNEL, "Puzzle Recall");
            // "D1_retain_notif" is used only by key 33.
            put("notif_name", "D1_retain_notif");
        }});
        map.put(34,new HashMap<String, Object>()
        {{
            // Key 34, the only numbered map with the pink pair. Keys 34 and 35 share the name
            // "low_on_coins" and the "Bonus Reward" channel.
            put("headingText", new String(Character.toChars(0x1F645))+"Don't break your piggy just yet!");
            put("headingColor", R.color.pink_dark);
            put("headingColorDark", R.color.pink_light);
            put("headingTextSize",17);
            put("subHeadingText","Play Daily Themed Crossword to claim it now!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "We have a surprise for you!");
            put("ctaText", "Claim Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_12);
            put("smallSubHeadingText", "We have a surprise for you!");
            put("smallHeadingText", new String(Character.toChars(0x1F645))+"Don't break your piggy just yet!");
            put(Constants.NOTIFICATION_CHANNEL, "Bonus Reward");
            put("notif_name", "low_on_coins");
        }});
        map.put(35,new HashMap<String, Object>()
        {{
            // Key 35. The heading text keeps a trailing space before the final code point, in both
            // this string and the copy in smallHeadingText.
            put("headingText", new String(Character.toChars(0x1F911))+"You've hit the jackpot! "+new String(Character.toChars(0x1F929)));
            put("headingColor", R.color.orange_dark);
            put("headingColorDark", R.color.yellow_ochre);
            put("headingTextSize",17);
            put("subHeadingText","Come back and claim it before it's gone!");
            put("subHeadingColor", R.color.black);
            put("subHeadingColorDark", R.color.white);
            put("subHeadingTextSize",15);
            put("singleText", "And it's a big one!");
            put("ctaText", "Claim Now!");
            put("smallView", R.layout.daily_notif_small);
            put("ctaIcon", R.drawable.notif_infra_cta_icon);
            put("ctaIconDark", R.drawable.notif_infra_cta_icon_dark);
            put("iconResource", R.drawable.notif_infra_icon_13);
            put("smallSubHeadingText", "And it's a big one!");
            put("smallHeadingText", new String(Character.toChars(0x1F911))+"You've hit the jackpot! "+new String(Character.toChars(0x1F929)));
            put(Constants.NOTIFICATION_CHANNEL, "Bonus Reward");
            put("notif_name", "low_on_coins");
        }});
        // 36 and 37 pick a random morning/evening notification; unknown ids fall back to morning
        if(count==36){
            // getMorningNotif is called only after all thirteen numbered maps have been built.
            // Those maps are discarded here.
            return getMorningNotif();
        }
        if(count==37){
            // Like 36, this id bypasses the fixed map, so getEveningNotif's random index decides
            // the content.
            return getEveningNotif();
        }
        // No stored value is null, so containsKey followed by get gives the same answer as a
        // single get with a null check. For example, a count of 29 returns the map stored under
        // key 29.
        if(map.containsKey(count)){
            return map.get(count);
        }
        // Reached for any id other than 23 through 37, including zero and negative ids. For
        // example, a count of 22 or 38 gets a random morning map, and the numbered maps built
        // above are discarded.
        return getMorningNotif();
    }

}
