/*
 * A successful answer whose payload is a JSON object; getJson casts back the object the
 * constructor received.
 */
package com.pelridor.visited.core.network;

import org.json.JSONObject;

public class JsonResponse extends ApiResponse {
    public JsonResponse(JSONObject json) {
        super(json);
    }

    public JSONObject getJson() {
        return (JSONObject) getData();
    }
}
