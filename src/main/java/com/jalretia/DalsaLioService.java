package com.jalretia;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dalsalio.TrustDefender.RL.TMXConfig;
import com.dalsalio.TrustDefender.RL.TMXEndNotifier;
import com.dalsalio.TrustDefender.RL.TMXProfiling;
import com.dalsalio.TrustDefender.RL.TMXProfilingHandle;
import com.dalsalio.TrustDefender.RL.TMXProfilingOptions;

import java.util.ArrayList;

/**
 * The javascript calls doTMXProfile() on our DalsaLioService.
 * We asynchronously look up the session id using Javascript,
 * and we launch the profiling in the asynchronous response.
 */
public class DalsaLioService {

    private final String logTag = "DalsaLioService";


    private WebView webView;

    DalsaLioService(WebView v) {
        super();
        this.webView = v;
    }

    /**
     * Profile the TMX session id passed in
     *
     */
    private void doProfile2(String sessionid) {
        try {
            String msg = "TmxDoProfile(sessionId:'" + sessionid + "') using TMXProfiling version: 7.3-52";
            Log.info(logTag, msg);
            ArrayList<String> customAttributes = new ArrayList<>();
            TMXProfilingOptions options = new TMXProfilingOptions().setCustomAttributes(customAttributes);
            options.setSessionID(sessionid);
            // Profiling runs asynchronously. The handle comes back at once with the session id,
            // and the outcome is reported later to CompletionNotifier.
            TMXProfilingHandle profilingHandle = TMXProfiling.getInstance().profile(options, new CompletionNotifier());
            String sessionId = profilingHandle.getSessionID();
            Log.debug(logTag, "Session id = " + sessionId);
        }
        catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }
    }


    public void initDalsaLio2(String orgId) {
        try {
            // A null or empty orgId falls back to the fixed value below.
            if(orgId == null || orgId.length()==0)
                orgId = "TMX_ORG_ID";
            Log.debug(logTag, "orgId in initDalsaLio(): "+orgId);
            TMXConfig tmxConfig = new TMXConfig().setOrgId(orgId)
                    .setFPServer("h-sdk.online-metrix.net")
                    .setContext(BankingApplication.getAppContext())
                    .setRegisterForLocationServices(false);
            TMXProfiling.getInstance().init(tmxConfig);  // init the TrustDefender library
            Log.info(logTag, "Successfully init-ed TrustDefender");
        }
        catch (Exception e) {
            Log.errorThrowable(logTag, e.getMessage(), e);
        }

    }

    /**
     * Javascript will call this function on the DalsaLioService,
     * and we will exec the javascript reverse to get the session id.
     * Then we will profile it.
     */
    @JavascriptInterface
    public void doTMXProfile() {
        // Methods marked @JavascriptInterface are called on a background thread, but WebView calls
        // must run on the UI thread, so the script call is posted to the view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("get_tmx_session_id()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String stateUrl) {
                        // Only a null or undefined script result skips profiling. Any other value,
                        // including an empty string, is passed on as the session id.
                        if(stateUrl==null || "null".equals(stateUrl)) {
                            Log.debug(logTag, "get_tmx_session_id() did not return a sessionId. Not calling doProfile()");
                            return;
                        }
                        doProfile2(stateUrl.replace("\"", ""));
                        Log.debug(logTag, "got sessionId from js: " + stateUrl);
                        Log.debug(logTag, stateUrl);
                    }
                });
            }
        });
    }



    /**
     * Only logs the final profiling status. Nothing waits on this result.
     */
    private class CompletionNotifier implements TMXEndNotifier {

        @Override
        public void complete(TMXProfilingHandle.Result result) {
            Log.debug(logTag, "Profile completed with: " + result.getStatus().toString() + " - " + result.getStatus().getDesc());
        }
    }


}
