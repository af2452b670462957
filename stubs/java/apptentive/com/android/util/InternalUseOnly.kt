/* Stand-in for the Apptentive SDK's marker annotation (apptentive.com.android.util), used by Result.kt. */
package apptentive.com.android.util

annotation class InternalUseOnly
