package com.jalretia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.codec.DecoderException;
import org.sacu.mobile.R;

public class CryptoHelper
{
	private final String tag = "CryptoHelper";
	private final String transformation = "AES/GCM/NoPadding";

	public CryptoHelper ( )
	{}

	private Key getSecretKey ( Context ctx, String secretKeyEntry )
	{
		Log.trace ( tag, "getAuthTokenCipher()" );
		Key key = null;

		try
		{
			KeyStore keyStore = KeyStore.getInstance ( "AndroidKeyStore" );
			keyStore.load ( null );

			// Check whether the secret key already exists in the key store
			if ( !keyStore.containsAlias ( secretKeyEntry ) )
			{
				// generate the AES secret key (used to encrypt and decrypt data)
				KeyGenerator keyGenerator;
				keyGenerator = KeyGenerator.getInstance ( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore" );
				keyGenerator.init (
						new KeyGenParameterSpec.Builder ( secretKeyEntry,
								KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
								.setBlockModes ( KeyProperties.BLOCK_MODE_GCM )
								.setEncryptionPaddings ( KeyProperties.ENCRYPTION_PADDING_NONE )
								.setRandomizedEncryptionRequired ( false )
								.build ( ) );

				keyGenerator.generateKey ( );

				// reload the key store so the new key can be read
				keyStore.load ( null );
			}

			// get the secret key (used for AES cipher)
			key = keyStore.getKey ( secretKeyEntry, null );
		}
		catch ( Exception ex )
		{
			Log.errorThrowable ( tag, ex.getMessage (), ex );
		}

		return key;
	}

	public String createSecureKeyPair2 ( String fingerprintKeyEntry, Boolean userAuthenticationRequired)
	{
		Log.debug ( tag, "createSecureKeyPair()" );

		String publicKeyString = "";
		try
		{
			// generate an RSA key pair in the Android key store
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance (
					KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore" );

			KeyGenParameterSpec sslSpec = new KeyGenParameterSpec.Builder ( fingerprintKeyEntry,
					KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_ENCRYPT |
					KeyProperties.PURPOSE_DECRYPT )
					.setDigests ( KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512 )
					.setKeySize ( 2048 )
					.setSignaturePaddings ( KeyProperties.SIGNATURE_PADDING_RSA_PKCS1 )
					.setEncryptionPaddings ( KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 )
					.setInvalidatedByBiometricEnrollment(true)
					.setUserAuthenticationRequired (userAuthenticationRequired)
					.build ( );

			keyPairGenerator.initialize ( sslSpec );

			KeyPair keyPair = keyPairGenerator.generateKeyPair ( );

			PublicKey publicKey = keyPair.getPublic ( );// get public key from new keypair
			keyPair.getPrivate ( ); // get private key from new keypair

			publicKeyString = PEMConverter.toPem(publicKey);

			Log.debug ( tag, "createSecureKeyPair(): publicKeyString ** redacted ** ");
		}
		catch ( Exception ex )
		{
			Log.errorThrowable ( tag, ex.getMessage (), ex );
		}
		return publicKeyString;
	}

	public void deleteKey ( String key )
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance ( "AndroidKeyStore" );
			keyStore.load ( null );

			//remove keypair from keystore
			keyStore.deleteEntry ( key );
		}
		catch ( Exception ex )
		{
			Log.errorThrowable ( tag, ex.getMessage (), ex );
		}
	}

	private byte [] getIv2 ( Context ctx, String key ) throws DecoderException {

		byte [] iv = new byte[12];
		Log.trace( tag, "getIv()");
		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

			//get iv from preferences
			String IV = sharedPreferences.getString ( key, "" );

			//if IV not retrieved then this is first run, so set IV and return
			if (IV.length()==0)
			{
				//generate new iv
				SecureRandom random = new SecureRandom ();
				random.nextBytes(iv);
				IV = Utils.encodeHex(iv);

				//store it in shared prefs, so it can be read back for decryption
				SharedPreferences.Editor editor = sharedPreferences.edit ( );
				editor.putString ( key, IV );
				editor.commit ( );
			}

			iv = Utils.decodeHex(IV.toCharArray());
			Log.debug(tag, "iv bytes: ** redacted **");
		}
		catch (Exception ex)
		{
			//rethrow
			Log.errorThrowable ( tag, ex.getMessage (), ex );
			throw ex;
		}
		return iv;
	}

	public void saveAuthToken2 ( String authToken, Context ctx, String key, String SECRET_KEY_ENTRY, String iv)
	{
		Log.trace( tag, "fingerprintSaveAuthToken()");

		try
		{
			Log.debug ( tag, "fingerprintSaveAuthToken: before encryption: ** redacted **");

			//----encrypt the auth token with the AES key from the key store

				//get AES cipher to use for encrypting authToken
				Cipher cipher = Cipher.getInstance ( transformation );
				Key sKey = getSecretKey ( ctx, SECRET_KEY_ENTRY );
				byte [] ivBytes = new byte[12];
				new SecureRandom ( ).nextBytes ( ivBytes );
				cipher.init ( Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(128, ivBytes) );

				//encrypt authToken
				byte[] encryptedAuthToken = cipher.doFinal ( authToken.getBytes ( StandardCharsets.UTF_8 ) );
				String cAuthToken  = Utils.encodeHex ( encryptedAuthToken );

			Log.debug ( tag, "saveAuthToken: after encryption: ** redacted **");

			//----store the encrypted authToken in the default shared preferences
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			
			//retrieve storage to update
			SharedPreferences.Editor editor = sharedPreferences.edit ( );

			//store the iv used for this encryption, then the encrypted token with the key
			editor.putString ( iv, Utils.encodeHex ( ivBytes ) );
			editor.putString ( key, cAuthToken);
			editor.commit ( );

			Log.trace( tag, "saveAuthToken(): saved token");

		}
		catch (Exception ex)
		{
			Log.errorThrowable ( tag, ex.getMessage (), ex );

			Toast.makeText(ctx, ctx.getResources().getString(R.string.widget_auth_setup_failure), Toast.LENGTH_LONG).show();
		}
	}

	public String getAuthToken2 ( Context ctx, String key, String SECRET_KEY_ENTRY, String iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, DecoderException {

		String authToken = "";
		Log.trace ( tag, "getAuthToken()" );
		try
		{
			//retrieve encrypted auth token from storage
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			String encryptedToken = sharedPreferences.getString ( key, "" );
			Log.debug ( tag, "getAuthToken(): encrypted token from preferences: ** redacted **");

			//if token has been retrieved from storage then decrypt it
			if (encryptedToken.length () > 0)
			{
				//get cipher to use for decrypting encryptedAuthToken
				Cipher cipher = Cipher.getInstance ( transformation );
				Key sKey = getSecretKey ( ctx, SECRET_KEY_ENTRY );
				cipher.init ( Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(128, getIv2(ctx, iv)) );

				//decrypt authToken
				byte[] decryptedData = cipher.doFinal ( Utils.decodeHex ( encryptedToken.toCharArray ( ) ) );
				authToken = new String ( decryptedData );

				Log.debug ( tag, "getAuthToken(): decrypted authToken: ** redacted **");
			}
		}
		catch (Exception ex)
		{
			//rethrow
			Log.errorThrowable ( tag, ex.getMessage (), ex );
			throw ex;
		}

		return authToken;
	}

	public String getPublicKey(String keyEntry)
	{
		Log.trace(tag, "pushAuthGetPublicKey()");
		String publicKeyString = "";

		try
		{
			//retrieve key store for keypair
			KeyStore keyStore = KeyStore.getInstance ( "AndroidKeyStore" );
			keyStore.load ( null );

			Certificate cert = keyStore.getCertificate(keyEntry);
			if( cert != null)
			{
				PublicKey publicKey = cert.getPublicKey();
				publicKeyString = PEMConverter.toPem(publicKey);

				Log.debug( tag, "Public Key is: " + publicKeyString);
			}
		}
		catch ( Exception ex )
		{
			Log.errorThrowable(tag, "pushAuthGet_EXISTING_PublicKey: " + ex.getMessage(), ex);
		}
		return publicKeyString;


	}

}
