/*
 * Collects drawable resource ids and a call-to-action string for a custom notification, then
 * builds an expanded and a collapsed RemoteViews from them. Callers set the fields first and then
 * call the generate methods, which only read them. Any field left unset keeps Java's default of 0,
 * or null for the text, and is passed to the views as it is.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

class GenericImageNotificationParams {

    Context context;
    int backgroundBig;
    int iconResource;
    int subIconResource;
    int largeTextImage;

    /**
     * Fields below this point feed the collapsed layout, except CTAText, which both layouts show.
     */
    int backgroundSmall;
    int smallTextImage;
    String CTAText;
    int expandableImage;

    public GenericImageNotificationParams(Context context){
        this.context=context;
    }

    public void setIconResource(int resource){
        this.iconResource=resource;
    }
    public void setSubIconResource(int resource){
        this.subIconResource=resource;
    }

    public void setLargeTextImage(int image){
        this.largeTextImage=image;
    }

    public void setSmallTextImage(int image){
        this.smallTextImage=image;
    }

    public void setBackgroundBig(int backgroundBigResource){
        this.backgroundBig=backgroundBigResource;
    }

    public void setBackgroundSmall(int backgroundSmallResource){
        this.backgroundSmall=backgroundSmallResource;
    }

    public void setCTAText(String CTAText){
        this.CTAText=CTAText;
    }
    public void setExpandableImage(int expandableImage){
        this.expandableImage=expandableImage;
    }
    public int getExpandableImage(){
        return expandableImage;
    }


    /**
     * Builds a new RemoteViews on each call, filling the four image slots hint_1 to hint_4 with
     * the background, icon, large text image and sub-icon.
     */
    public RemoteViews generateBigView(){
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_large);
        customView.setImageViewResource(R.id.hint_1,backgroundBig);
        customView.setImageViewResource(R.id.hint_2,iconResource);
        customView.setImageViewResource(R.id.hint_3,largeTextImage);
        customView.setImageViewResource(R.id.hint_4,subIconResource);

        customView.setTextViewText(R.id.lets_play_text, CTAText);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpWidth=metrics.widthPixels/metrics.density;
        return customView;
    }

    /**
     * Only three image slots here: the sub-icon and the large text image are not used, and
     * smallTextImage takes the text slot.
     */
    public RemoteViews generateSmallView(){
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_small);
        customView.setImageViewResource(R.id.hint_small_1,backgroundSmall);
        customView.setImageViewResource(R.id.hint_small_2,iconResource);
        customView.setImageViewResource(R.id.hint_small_3,smallTextImage);

        customView.setTextViewText(R.id.lets_play_text, CTAText);

        // Converts pixels to dp by dividing by density; for example, 1080 px wide at density 3.0
        // logs as 360.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels/metrics.density;
        float dpWidth=metrics.widthPixels/metrics.density;
        Log.i("DTC","size of the display is: " + dpWidth + " " + dpHeight);
        return customView;
    }
}
