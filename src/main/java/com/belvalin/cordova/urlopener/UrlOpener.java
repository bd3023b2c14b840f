/*
 * Cordova plugin that ignores the action name and opens OpenerActivity with the first argument as
 * its "url" extra.
 */
package com.belvalin.cordova.urlopener;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UrlOpener extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("name====", action);
        for (int i = 0; i < args.length(); i++) {
            Log.i("args:", args.get(i).toString());
        }
        // getString throws JSONException when args is empty; an empty string skips the launch and
        // makes execute return false. Neither path sends success or error on callbackContext.
        String url = args.getString(0);
        boolean opened = false;
        if (null != url && url.length() > 0) {
            Intent intent = new Intent(cordova.getContext(), OpenerActivity.class);
            intent.putExtra("url", url);
            cordova.getActivity().startActivity(intent);
            opened = true;
        }
        return opened;
    }
}
