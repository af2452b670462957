/*
 * Stand-in for the Apptentive feedback SDK (apptentive.com.android.feedback), which no package
 * registry serves: only the members the app calls. It talks to no server: register accepts any
 * configuration with a key and a signature, engage records the event for the registered app and
 * shows no interaction (none is configured here), and person data is kept in memory.
 */
package apptentive.com.android.feedback;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class Apptentive {
    public interface RegisterCallback {
        void onComplete(RegisterResult result);
    }

    public interface EngagementCallback {
        void onComplete(EngagementResult result);
    }

    private static ApptentiveConfiguration configuration;
    private static ApptentiveActivityInfo activityInfo;
    private static final Map<String, Integer> events = new HashMap<>();
    private static final Map<String, String> personData = new HashMap<>();

    private Apptentive() {}

    public static synchronized void register(Application application, ApptentiveConfiguration config, RegisterCallback callback) {
        RegisterResult result;
        if (config.getApptentiveKey().isEmpty() || config.getApptentiveSignature().isEmpty()) {
            result = new RegisterResult.Failure("key and signature are required", 401);
        } else {
            configuration = config;
            result = new RegisterResult.Success();
        }
        if (callback != null) callback.onComplete(result);
    }

    public static synchronized void engage(String event, Map<String, Object> customData, EngagementCallback callback) {
        EngagementResult result;
        if (configuration == null) {
            result = new EngagementResult.Error("Apptentive is not registered");
        } else {
            events.merge(event, 1, Integer::sum);
            result = new EngagementResult.InteractionNotShown("no interaction is configured for " + event);
        }
        if (callback != null) callback.onComplete(result);
    }

    public static synchronized void addCustomPersonData(String key, String value) {
        personData.put(key, value);
    }

    public static synchronized void registerApptentiveActivityInfoCallback(ApptentiveActivityInfo info) {
        activityInfo = info;
    }

    public static synchronized void unregisterApptentiveActivityInfoCallback() {
        activityInfo = null;
    }
}
