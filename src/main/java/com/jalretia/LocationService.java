/*
 * Reads the device's last known position through the fused location provider, keeps it in the
 * latitude and longitude fields, and pushes them into a WebView page by calling its setLocation
 * script function. The constructor starts a fetch that does not push; the page can call
 * getLocation through the JavaScript bridge, and a fetch with shouldFetch true pushes once the
 * coordinates arrive. Without location permission a fetch only shows the permission prompt and
 * updates nothing.
 */
package com.jalretia;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.sacu.mobile.R;

public class LocationService
{
	private Activity activity;
	private FusedLocationProviderClient locationClient;
	protected Location lastLocation;
	/**
	 * Both stay 0.0 until the first successful fetch, so an early getLocation sends
	 * setLocation(0.0, 0.0).
	 */
	public double latitude = 0.0d;
	public double longitude = 0.0d;
	private WebView webView;

	public LocationService(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
		locationClient = LocationServices.getFusedLocationProviderClient(activity);
		Log.info("LocationService", "LocationService Constructor");
		fetchLastLocation(false);
	}

	private void promptForPermission() {
		try {
			// The prompt is shown on the activity held by MainActivity.activityRef, while the
			// disclosure strings come from the constructor's activity; exceptions from showPrompt
			// are logged and swallowed.
			PermissionsPrompt permissionsPrompt = new PermissionsPrompt((Activity) MainActivity.activityRef.get(), activity.getString(R.string.prominent_disclosure_title_location), activity.getString(R.string.prominent_disclosure_location), new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_PERMISSION_REQUEST_CODE);
			permissionsPrompt.showPrompt();
		} catch (Exception ex) {
			Log.error("LocationService", ex.getLocalizedMessage());
		}
	}

	public void fetchLastLocation(final boolean shouldFetch) {
		Log.info("LocationService","getLastLocation()");

		// Either a fine or a coarse grant is enough to read the location.
		boolean permission = ContextCompat.checkSelfPermission(
				activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
				activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		Log.info("LocationService", "checkSelfPermission: " + permission);
		if (!permission) {
			Log.info("LocationService", "Prompting for permission...");
			promptForPermission();
		} else {
			locationClient.getLastLocation().addOnCompleteListener(activity, new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					try {
						// A successful task with a null result, meaning no known location, takes
						// the warning branch and keeps the previous coordinates.
						if (task.isSuccessful() && task.getResult() != null) {
							lastLocation = task.getResult();
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							Log.info("LocationService", "getLastLocation() longitude: " + longitude + ", latitude: " + latitude);
							// Runs only after both fields are updated, so the page receives the
							// new values.
							if (shouldFetch) getLocation();
						}
						else
						{
							Log.warnThrowable("LocationService", "getLastLocation() exception", task.getException());
						}
					}
					catch(Exception ex){
						Log.errorThrowable ( "LocationService", ex.getMessage (), ex );
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void getLocation()
	{
		Log.info("LocationService", "getLocation() called via javascript interface");
		webView.post(new Runnable() {
			@Override
			public void run() {
				// The fields are read when this runnable runs on the UI thread, not when
				// getLocation was called.
				final String script = "setLocation(" + latitude + ", " + longitude + ");";
				Log.debug("LocationService","javascript to set location in SPA: " + script);
				webView.evaluateJavascript(script, null);
			}
		});
	}
}
