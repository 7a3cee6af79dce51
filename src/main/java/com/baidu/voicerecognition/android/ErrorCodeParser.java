/*
 * Reads an error number from a JSON reply. A top-level err_no wins; otherwise the first entry of
 * an idxs array, or the object itself, must hold result.err_no. For example,
 * {"idxs":[{"result":{"err_no":0}}]} gives 0, and a missing key throws JSONException.
 */
package com.baidu.voicerecognition.android;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeParser {

    public static int parseErrNo(String json) throws JSONException {
        JSONObject object = new JSONObject(json);

        if (object.has("err_no")) {
            return object.getInt("err_no");
        }

        if (object.has("idxs")) {
            object = object.getJSONArray("idxs")
                    .getJSONObject(0);
        }

        return object.getJSONObject("result").getInt("err_no");
    }
    
}
