/*
 * Callback that receives whether an autofocus attempt reported success.
 */
package com.lanlazo.misnap.camera;

public interface AutoFocusCallback {
    void onFocusResult(boolean success);
}
