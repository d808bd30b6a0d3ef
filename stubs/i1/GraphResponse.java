/*
 * Stand-in for the Facebook SDK's GraphResponse, written from FacebookManager's calls: the
 * answer's JSON object, or the error that took its place.
 */
package i1;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookException error;

    public GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
