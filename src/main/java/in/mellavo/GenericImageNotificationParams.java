/*
 * Holds the settings for an image-backed custom notification and turns them into two RemoteViews
 * layouts, an expanded one and a collapsed one. Callers fill the fields through the setters, then
 * call generateBigView and generateSmallView. Each call inflates a fresh RemoteViews from the
 * package name and a layout resource, then copies the current field values into it, so setters
 * called afterwards do not change views already built. Colors are stored as color resource IDs and
 * are resolved through the Context only when a view is generated. The channel and
 * notification-name strings are kept here for callers to read back.
 */
package in.mellavo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import in.crossy.daily_crossword.R;

class GenericImageNotificationParams {
    String headingText, subHeadingText;
    int backgroundLarge, backgroundSmall;

    int iconResource;

    int ctaIcon, gameIcon;
    String ctaText;
    /**
     * Text sizes are applied in scaled pixels (sp), so 27 means a 27sp expanded heading that still
     * follows the system font scale.
     */
    int defaultSubHeadingSize = 30, defaultHeadingSize = 27, defaultSmallHeadingSize = 15, defaultSmallSubHeadingSize = 17;
    int smallIconResourceSize, largeIconResourceSize;
    /**
     * These color fields hold resource IDs, not ARGB values. In the small-view colors, 0 means
     * unset and makes generateSmallView use the matching big-view color.
     */
    int defaultHeadingColor, defaultSmallHeadingColor, defaultSmallSubHeadingColor;
    int bigViewPaddingTop = 0, defaultAppNameColor, defaultSubHeadingColor;
    String notificationName, smallHeadingText, smallSubHeadingText, notifChannelName;
    Context context;
    int bigViewResource, smallViewResource;

    /**
     * The channel and the notification name both start as Constants.NOTIFICATION_CHANNEL. The name
     * is copied only once, here, so a later setNotificationChannel leaves getNotificationName
     * unchanged. The default layouts are image_notif and image_notif_small, with white sub-heading
     * text and black app-name text.
     */
    public GenericImageNotificationParams(Context context) {
        this.notifChannelName = Constants.NOTIFICATION_CHANNEL;
        this.notificationName = notifChannelName;
        this.context = context;

        bigViewResource = R.layout.image_notif;
        smallViewResource = R.layout.image_notif_small;
        defaultSubHeadingColor = R.color.white;
        defaultAppNameColor = R.color.black;
    }

    /**
     * Uses backgroundLarge and always sets the background, icon, app-name color, CTA icon and CTA
     * text. The heading and sub-heading are styled and filled only when their text is non-null;
     * otherwise the layout's own values stay.
     */
    public RemoteViews generateBigView() {
        RemoteViews bigView = new RemoteViews(context.getPackageName(), this.bigViewResource);

        bigView.setImageViewResource(R.id.notif_bg, backgroundLarge);
        bigView.setImageViewResource(R.id.notif_resource, iconResource);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp. For example, 1080 px wide at density 3.0 is 360 dp.
        // These values are only logged.
        float dpHeight = dm.heightPixels / dm.density;
        float dpWidth = dm.widthPixels / dm.density;

        Log.i("DTC", "size of the display is: " + dpWidth + " " + dpHeight);

        bigView.setTextColor(R.id.notif_name, context.getResources().getColor(defaultAppNameColor));
        if (headingText != null) {
            bigView.setTextViewTextSize(R.id.text_heading, TypedValue.COMPLEX_UNIT_SP, defaultHeadingSize);
            bigView.setTextColor(R.id.text_heading, context.getResources().getColor(defaultHeadingColor));
            bigView.setTextViewText(R.id.text_heading, headingText);
        }
        if (subHeadingText != null) {
            bigView.setTextColor(R.id.text_sub_heading, context.getResources().getColor(defaultSubHeadingColor));
            bigView.setTextViewTextSize(R.id.text_sub_heading, TypedValue.COMPLEX_UNIT_SP, defaultSubHeadingSize);
            bigView.setTextViewText(R.id.text_sub_heading, subHeadingText);
        }
        bigView.setImageViewResource(R.id.cta_icon, ctaIcon);

        bigView.setTextViewText(R.id.cta_icon_text, ctaText);

        return bigView;
    }

    /**
     * Builds the collapsed view from backgroundSmall and the small text sizes. It takes its text
     * from smallHeadingText and smallSubHeadingText and sets no CTA.
     */
    public RemoteViews generateSmallView() {
        RemoteViews smallView = new RemoteViews(context.getPackageName(), smallViewResource);

        //generate the small notification.
        smallView.setImageViewResource(R.id.notif_bg, backgroundSmall);
        smallView.setImageViewResource(R.id.notif_resource, iconResource);
        smallView.setTextColor(R.id.notif_name, context.getResources().getColor(defaultAppNameColor));
        if (headingText != null) {
            smallView.setTextViewTextSize(R.id.text_heading, TypedValue.COMPLEX_UNIT_SP, defaultSmallHeadingSize);
            // A small heading color that has been set takes priority. While it is still 0, the
            // big-view heading color is used: with defaultSmallHeadingColor 0 and
            // defaultHeadingColor R.color.black, the text is black.
            smallView.setTextColor(R.id.text_heading, context.getResources().getColor(
                    defaultSmallHeadingColor != 0 ? defaultSmallHeadingColor : defaultHeadingColor));
            smallView.setTextViewText(R.id.text_heading, smallHeadingText);
        }
        if (subHeadingText != null) {
            // The sub-heading uses the same fallback. With no small color set, it uses
            // defaultSubHeadingColor, which the constructor sets to R.color.white.
            smallView.setTextColor(R.id.text_sub_heading, context.getResources().getColor(
                    defaultSmallSubHeadingColor != 0 ? defaultSmallSubHeadingColor : defaultSubHeadingColor));
            smallView.setTextViewTextSize(R.id.text_sub_heading, TypedValue.COMPLEX_UNIT_SP, defaultSmallSubHeadingSize);
            smallView.setTextViewText(R.id.text_sub_heading, smallSubHeadingText);
        }

        return smallView;
    }

    /**
     * Changes only the string returned by getNotificationChannel; notificationName keeps its
     * earlier value.
     */
    public void setNotificationChannel(String notificationChannel) {
        this.notifChannelName = notificationChannel;
    }

    //setters

    public void setCtaIcon(int ctaIcon) {
        this.ctaIcon = ctaIcon;
    }

    public void setDefaultHeadingColor(int defaultHeadingColor) {
        this.defaultHeadingColor = defaultHeadingColor;
    }

    public void setDefaultHeadingSize(int defaultHeadingSize) {
        this.defaultHeadingSize = defaultHeadingSize;
    }

    public void setDefaultLargeIconResourceSize(int largeIconResourceSize) {
        this.largeIconResourceSize = largeIconResourceSize;
    }

    public void setDefaultSmallHeadingColor(int defaultSmallHeadingColor) {
        this.defaultSmallHeadingColor = defaultSmallHeadingColor;
    }

    public void setDefaultSmallHeadingSize(int defaultSmallHeadingSize) {
        this.defaultSmallHeadingSize = defaultSmallHeadingSize;
    }

    public void setDefaultSmallIconResourceSize(int smallIconResourceSize) {
        this.smallIconResourceSize = smallIconResourceSize;
    }

    public void setDefaultSmallSubHeadingColor(int defaultSmallSubHeadingColor) {
        this.defaultSmallSubHeadingColor = defaultSmallSubHeadingColor;
    }

    public void setDefaultSmallSubHeadingSize(int defaultSmallSubHeadingSize) {
        this.defaultSmallSubHeadingSize = defaultSmallSubHeadingSize;
    }

    public void setDefaultSubHeadingColor(int defaultSubHeadingColor) {
        this.defaultSubHeadingColor = defaultSubHeadingColor;
    }

    public void setDefaultSubHeadingSize(int defaultSubHeadingSize) {
        this.defaultSubHeadingSize = defaultSubHeadingSize;
    }

    public void setGameIcon(int gameIcon) {
        this.gameIcon = gameIcon;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setHeadingText(String headingText) {
        this.headingText = headingText;
    }

    public void setSmallHeadingText(String smallHeadingText) {
        this.smallHeadingText = smallHeadingText;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    /**
     * One resource ID goes to both backgrounds, so the expanded and collapsed views show the same
     * image. The value is passed to setImageViewResource, so it must be a drawable resource ID
     * even though the parameter is named color.
     */
    public void setBackground(int color) {
        this.backgroundSmall = color;
        this.backgroundLarge = color;
    }

    public void setSubHeadingText(String subHeadingText) {
        this.subHeadingText = subHeadingText;
    }

    public void setSmallSubHeadingText(String smallSubHeadingText) {
        this.smallSubHeadingText = smallSubHeadingText;
    }

    /**
     * Replaces the name that the constructor copied from the channel.
     */
    public void setNotificationName(String name) {
        this.notificationName = name;
    }

    public void setDefaultAppNameColor(int defaultAppNameColor) {
        this.defaultAppNameColor = defaultAppNameColor;
    }

    //getters
    public String getNotificationName() {
        return notificationName;
    }

    public String getSmallHeadingText() {
        return smallHeadingText;
    }

    public String getNotificationChannel() {
        return notifChannelName;
    }
}
