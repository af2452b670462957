/*
 * Stand-in for credentials-play-services-auth's manifest service (see CredentialProviderPlayServicesImpl): it only
 * carries the meta-data by which the credentials library finds the provider; nothing binds to it.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
