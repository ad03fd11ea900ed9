// Stand-in for the CMS platform, which can't be had here: what an action answers, which the platform writes out.
package org.selveno.bin;

import org.json.JSONObject;

public class ActionResult {

    private final int resultCode;

    private final String url;

    private final JSONObject json;

    public ActionResult(int resultCode, String url, JSONObject json) {
        this.resultCode = resultCode;
        this.url = url;
        this.json = json;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getJson() {
        return json;
    }
}
