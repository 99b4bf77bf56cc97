/*
 * Plays the part of Cordova's JavaScript bridge in tests. exec finds the activity's Cordova web
 * view by searching its view tree, then passes the action and the raw JSON argument text to the
 * named plugin. Every PluginResult the plugin sends is kept, whether it comes at once or later. A
 * plugin's own failures are turned into results the same way, so callers read everything through
 * last or text.
 */
package shipper.gc777.cn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Calls a plugin as Cordova's JavaScript bridge does and keeps what it sends back. */
public class Bridge extends CallbackContext {
    /**
     * Guarded by its own lock in sendPluginResult and last, since plugins may answer from
     * background threads.
     */
    public final List<PluginResult> results = new ArrayList<>();

    private Bridge(CordovaWebView webView) {
        super("test", webView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        synchronized (results) {
            results.add(result);
        }
    }

    public static CordovaWebView webView(Activity activity) {
        return find(activity.findViewById(android.R.id.content)).getCordovaWebView();
    }

    /**
     * Depth-first search for the first EngineView. It returns null if there is none, which makes
     * webView throw, so the activity must already have set up its Cordova view.
     */
    private static CordovaWebViewEngine.EngineView find(View view) {
        if (view instanceof CordovaWebViewEngine.EngineView) {
            return (CordovaWebViewEngine.EngineView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CordovaWebViewEngine.EngineView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static CordovaPlugin plugin(Activity activity, String service) {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs the action; an invalid action or an exception becomes the error the bridge sends. */
    public static Bridge exec(Activity activity, String service, String action, String rawArgs) {
        Bridge bridge = new Bridge(webView(activity));
        try {
            // A false return means the plugin has no such action, and it is answered as
            // INVALID_ACTION.
            if (!plugin(activity, service).execute(action, rawArgs, bridge)) {
                bridge.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            bridge.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            bridge.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
        return bridge;
    }

    /** The last result as text. */
    public String last() {
        synchronized (results) {
            if (results.isEmpty()) {
                return null;
            }
            return text(results.get(results.size() - 1));
        }
    }

    /** A result as "STATUS message". */
    public static String text(PluginResult r) {
        // getStatus gives the status ordinal, which is mapped back to its enum name, such as OK or
        // ERROR.
        return PluginResult.Status.values()[r.getStatus()] + " " + r.getStrMessage();
    }
}
