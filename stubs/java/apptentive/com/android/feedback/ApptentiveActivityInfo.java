/* Stand-in for the Apptentive SDK (see Apptentive.java): the activity that shows interactions. */
package apptentive.com.android.feedback;

import android.app.Activity;

public interface ApptentiveActivityInfo {
    Activity getApptentiveActivityInfo();
}
