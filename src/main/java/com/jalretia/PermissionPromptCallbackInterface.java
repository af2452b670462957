/*
 * Callbacks that PermissionsPrompt calls when the user taps Agree or Skip in its disclosure
 * dialog.
 */
package com.jalretia;

public interface PermissionPromptCallbackInterface
{
	void onPermissionsGranted(String[] permissions);
	void onPermissionsSkipped(String[] permissions);
}
