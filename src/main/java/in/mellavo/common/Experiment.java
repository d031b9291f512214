/*
 * Holds experiment-variant assignments read from local storage, keyed by experiment name, in a
 * static map shared across the process. setContext must be called before get, which otherwise
 * throws. Each get call reparses the stored JSON into the map, and the static lookups read
 * whatever the latest load left there.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private static Experiment experiment = null;
    private static HashMap<String,String> map = new HashMap();
    private static Context context = null;
    private String chosenVariant = null;
    private String chosenExp = null;

    private Experiment()
    {

    }

    /**
     * Reloads on every call, so a newer stored file is picked up. A load that fails before parsing
     * any entry leaves the map as it was.
     */
    public static Experiment get() throws Exception {
        if(context == null ) {
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }
        if (experiment == null)
            experiment = new Experiment();

        experiment.load();

        return experiment;
    }

    /**
     * Expects an object whose "arr" array holds objects with expName and chosenVariant strings.
     * Entries parsed before an error stay in the map, because it is filled as parsing goes and is
     * never cleared; a later load only adds keys or overwrites existing ones.
     */
    private boolean load()
    {
        try {
            String expData = GameSpecific.loadFromLocalStorage( "wc_experiments.json");
            JSONObject json = new JSONObject(expData);
            JSONArray jsonArray = json.getJSONArray("arr");
            for ( int i = 0; i < jsonArray.length(); i++ ){
                JSONObject eachObject = jsonArray.getJSONObject(i);
                map.put(eachObject.getString("expName"), eachObject.getString("chosenVariant"));
            }
        }
        catch(Exception e )
        {
            Log.i("DTC", "No data for Experiment yet.");
            return false;
        }

        return true;
    }

    public static void setContext(Context c)
    {
        context = c;
    }

    public static boolean doesExpExist(String expName)
    {
        return map.containsKey(expName);
    }

    /**
     * Experiments with no loaded entry report variant "0".
     */
    public static String getChosenVariant( String expName)
    {
        if( map.containsKey(expName))
        {
            return map.get(expName);
        }
        else
        {
            return "0";
        }
    }

    public static HashMap getExpMap()
    {
        return map;
    }
}
