/*
 * Builds hashed JSON request bodies and endpoint URLs, and checks JSON replies. Both directions
 * share computeHash, an MD5 over a salt from resources followed by the values of the action's
 * parameters in RequestParam order. buildRequestBody stores that hash under the hash key, and
 * parseResponse recomputes it from the reply's own fields. parseResponse applies its checks in a
 * fixed order and returns at the first failure with a status naming that check. isValidPassword
 * and isValidEmail are standalone input checks.
 */
package it.daltevio.tenebra1.remote;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private String scheme, host, port, path;

    public ApiClient(String scheme, String host, String port, String path) {

        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * Compose the hash of the remote parameters string prefixed with a security word.
     *
     * @param requestParams parameters for composing hash
     * @param requestJson   JSON data
     * @param hashSalt      salt for string hashing
     * @return hash string
     * @throws JSONException if a parameter value can't be read
     */
    String computeHash(RequestParam[] requestParams, JSONObject requestJson, String hashSalt)
            throws JSONException {

        StringBuilder sb = new StringBuilder();
        sb.append(hashSalt);
        // Iterates in RequestParam declaration order, so the order of the requestParams array does
        // not matter; e.g. params {TIMESTAMP, USR} with usr "a" and timestamp "100" hash salt +
        // "a" + "100".
        for (RequestParam e : RequestParam.values()) {
            // HASH is skipped so the hash never covers itself, and a listed key absent from the
            // JSON is skipped silently instead of failing.
            if (e != RequestParam.HASH
                    && Arrays.asList(requestParams).contains(e)
                    && requestJson.has(e.getKey())) {
                    sb.append(requestJson.getString(e.getKey()));
            }
        }
        return SystemUtils.md5(sb.toString());
    }

    public RemoteResponse parseResponse(Context context, RemoteAction action, String jsonString) {

        // Status starts as OK and params stays empty until every check has passed, so a failed
        // response carries no fields.
        RemoteResponse res = new RemoteResponse();
        JSONObject jsonObj;

        // parse JSON
        try {
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException ex) {
            res.status = ResponseStatus.INVALID_JSON;
            return res;
        }

        // check hash
        try {
            // A reply without a hash key throws JSONException, which is also reported as
            // INVALID_HASH.
            if(!computeHash(action.getResponseParams(), jsonObj, context.getString(R.string.param_remoteHash)).equals(
                    jsonObj.getString(RequestParam.HASH.getKey()))) {
                res.status = ResponseStatus.INVALID_HASH;
                return res;
            }
        } catch (JSONException ex) {
            res.status = ResponseStatus.INVALID_HASH;
            return res;
        }

        // check timestamp
        try {
            // Times are whole seconds. Example: with a limit of 300, now 1000 and remote 650, the
            // difference 350 exceeds 300 and gives INVALID_TIMESTAMP; through abs, a remote time
            // ahead of now is judged the same way.
            long now = (System.currentTimeMillis() / 1000);
            long remote = (jsonObj.getLong(RequestParam.TIMESTAMP.getKey()));
            long deltaLimit = Long.parseLong(context.getString(R.string.param_remoteTimestampExpirationInterval));
            if(Math.abs(now - remote) > deltaLimit) {
                res.status = ResponseStatus.INVALID_TIMESTAMP;
                return res;
            }
        } catch (JSONException ex) {
            res.status = ResponseStatus.INVALID_TIMESTAMP;
            return res;
        }

        try {
            // scan params and copy to HashMap
            Iterator<String> it = jsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                res.params.put(key, jsonObj.getString(key));
            }
        } catch (JSONException ex) {
            res.status = ResponseStatus.INVALID_JSON;
            return res;
        }

        return res;
    }

    public boolean isValidPassword(String password) {
        // Accepts only whole strings of 8 to 32 characters made of ASCII letters, digits and . - _
        // $ % & ( ) = ?; a non-empty match counts as valid.
        return !SystemUtils.findFirstMatch(password, "^[A-Za-z0-9\\.\\-\\_\\$\\%\\&\\(\\)\\=\\?]{8,32}$").equals("");
    }

    public boolean isValidEmail(String email) {
        return !SystemUtils.findFirstMatch(email, "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$").equals("");
    }

    public String buildRequestBody(Context context, RemoteAction action, HashMap<String, String> dataMap) {

        JSONObject jsonObj = new JSONObject();
        try {
            for (RequestParam e : RequestParam.values()) {
                // Only parameters listed for the action are written. USR, PWD, TOKEN and PROFILES
                // are read from dataMap by their JSON key; the rest come from resources, app state
                // or the device.
                if (Arrays.asList(action.getRequestParams()).contains(e)) {
                    switch (e) {
                        case USR:
                        case PWD:
                        case TOKEN:
                            jsonObj.put(e.getKey(), dataMap.get(e.getKey()));
                            break;
                        case APPSERIES:
                            jsonObj.put(e.getKey(), context.getString(R.string.param_appSeries));
                            break;
                        case APPID:
                            jsonObj.put(e.getKey(), context.getString(R.string.param_appId));
                            break;
                        case APPVERSION:
                            jsonObj.put(e.getKey(), SystemUtils.getAppVersion(context));
                            break;
                        case APPIDIMP:
                            jsonObj.put(e.getKey(), context.getString(R.string.param_appIdImport));
                            break;
                        case TIMESTAMP:
                            jsonObj.put(e.getKey(), Long.toString(System.currentTimeMillis() / 1000));
                            break;
                        case LANGUAGE:
                            jsonObj.put(e.getKey(), AppState.getLanguage());
                            break;
                        case DEVICEID:
                            jsonObj.put(e.getKey(), Build.SERIAL);
                            break;
                        case DEVICEMAIL:
                            jsonObj.put(e.getKey(), "foo@nothing.com");
                            break;
                        case DEVICEMODEL:
                            jsonObj.put(e.getKey(), Build.MODEL);
                            break;
                        case DEVICEOS:
                            jsonObj.put(e.getKey(), Build.VERSION.RELEASE);
                            break;
                        case PROFILES:
                            // A PROFILES action without a profiles entry in dataMap throws
                            // NullPointerException here.
                            jsonObj.put(e.getKey(), Base64.encodeToString(dataMap.get(e.getKey()).getBytes(), Base64.DEFAULT));
                            break;
                        default:
                            break;
                    }
                }
            }

            // The hash is added last so it covers every field written above; a JSONException
            // anywhere returns null instead of a body.
            jsonObj.put(RequestParam.HASH.getKey(), computeHash(action.getRequestParams(), jsonObj, context.getString(R.string.param_remoteHash)));

        } catch (JSONException ex) {
            return null;
        }

        return jsonObj.toString();
    }

    public String buildUrl(RemoteAction action) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme);
        sb.append("://");
        sb.append(host);
        if (!port.equals("")) {
            sb.append(":");
            sb.append(port);
        }
        sb.append("/");
        sb.append(path);
        sb.append("/");
        sb.append(action.getEndpoint());
        return sb.toString();
    }

}
