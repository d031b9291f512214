/*
 * Keeps one lazily created instance holding experiment-to-variant assignments read from the
 * Cocos2d-x local storage item wc_experiments.json. setContext must run before get, which throws
 * otherwise. Each get reloads the JSON into the shared map, adding or overwriting entries but
 * never removing them. Callers set an experiment name, then read its variant.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
	private static Experiment experiment = null; 
	private static Context context = null;
	private String chosenVariant = null;
	private String chosenExp = null;
	private String experimentName = null;
	private HashMap<String,String> map = new HashMap<String, String>();
	
	private Experiment(){
	}
	
	public static Experiment get() throws Exception{
		if(context == null)
			throw new Exception("Experiment context must be initialized before asking for Experiment object.");
		if(experiment == null){
			experiment = new Experiment();
		}
		experiment.load();
		return experiment;
	}

	public static void setContext(Context context){
		Experiment.context = context;
	}

	/**
	 * Expects an object whose arr array holds objects with expName and chosenVariant. Missing data
	 * or bad JSON is logged and returns false, and entries already in the map, including any added
	 * before the failure, stay.
	 */
	private boolean load(){
		try{
			String expData = Cocos2dxLocalStorage.getItem("wc_experiments.json");			
			JSONObject data = new JSONObject(expData);
			JSONArray arr = data.getJSONArray("arr");
			for(int itr=0; itr< arr.length(); itr++){
				JSONObject obj = arr.getJSONObject(itr);
				map.put(obj.getString("expName"), obj.getString("chosenVariant"));
			}
			return true;
		}catch(Exception e){
			Log.i("DTC", "No data for Experiment yet.");
			return false;
		}
		
	}
	
	/**
	 * Returns null when no name has been set or the name has no entry.
	 */
	public String getchosenVariant(){
		return map.get(experimentName);
	}
	
	public String getExperiment(){
		return experimentName;
	}
	
	public void setExperimentName(String expName){
		experimentName = expName;
	}
	
	public HashMap getExpMap(){
		return map;
	}
}
