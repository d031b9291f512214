/*
 * Stand-in for the Facebook SDK's GraphResponse: the JSON object of a stand-in GraphRequest's answer, null on error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
