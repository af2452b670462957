/*
 * Registers an in-memory security provider named "AndroidKeyStore" whose key store, AES key
 * generator and RSA key-pair generator share two static maps keyed by alias. install must run
 * before anything asks for that provider, and it first removes any provider of that name, so a
 * second call replaces the registration rather than adding one. The generators fill the maps from
 * the alias in the KeyGenParameterSpec given to their init call. Every KeyStore instance reads the
 * same maps, so keys outlive any one KeyStore object and stay for the rest of the JVM until
 * deleted.
 */
package financial.atomic

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: AES keys and RSA key pairs made by alias and
 * kept in memory, so that EncryptedSharedPreferences, the app's CryptoHelper and the deposit framework's RDCKeyStore
 * run as on a device (a pair's certificate carries only its public key; RSA without a key size gets 2048 bits).
 */
class KeyStoreStandIn : KeyStoreSpi() {
    /**
     * The password is ignored; if one alias holds both kinds, the secret key wins, and a pair
     * yields its private half.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias] ?: pairs[alias]?.private
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias) || pairs.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias); pairs.remove(alias) }
    /**
     * Set union: an alias present in both maps is listed once, while engineSize counts it twice.
     */
    override fun engineAliases() = Collections.enumeration(keys.keys + pairs.keys)
    override fun engineSize() = keys.size + pairs.size
    /**
     * Loading does nothing and clears nothing, so load(null) on a fresh KeyStore still sees keys
     * made earlier.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    /**
     * Built anew on each call; its encoded form is the public key's own encoding, and it can hand
     * back its key but cannot verify.
     */
    override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.public?.let { key ->
        object : Certificate("X.509") {
            override fun getEncoded() = key.encoded
            override fun verify(key: PublicKey) = throw UnsupportedOperationException()
            override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
            override fun toString() = "certificate of $alias"
            override fun getPublicKey() = key
        }
    }
    override fun engineGetCreationDate(alias: String): Date? = null
    /** As the device's keystore: its entries need no protection parameter. */
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) } ?: pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(engineGetCertificate(alias)!!)) }
    /**
     * Entries come only from Generator and PairGenerator; importing a key or certificate throws.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec fails the cast.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * KeyGenParameterSpec reports -1 when no size was set, so an unsized spec gives 128 bits
         * while a spec asking 256 gives 256. Because install appends this provider after the
         * platform's, this plain getInstance finds their AES generator, not this class. Generating
         * before init throws, since spec is lateinit.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 128) }
            .generateKey().also { keys[spec.keystoreAlias] = it }
    }

    class PairGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * As in Generator, a size of -1 falls back, here to 2048; the new pair replaces any
         * earlier pair under the same alias.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(if (spec.keySize > 0) spec.keySize else 2048) }
            .generateKeyPair().also { pairs[spec.keystoreAlias] = it }
    }

    companion object {
        private val keys = mutableMapOf<String, SecretKey>()
        private val pairs = mutableMapOf<String, KeyPair>()

        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(object : Provider("AndroidKeyStore", "1", "stand-in") {
                init {
                    // The provider creates these classes by reflection from their names, so each
                    // needs a public no-argument constructor.
                    put("KeyStore.AndroidKeyStore", KeyStoreStandIn::class.java.name)
                    put("KeyGenerator.AES", Generator::class.java.name)
                    put("KeyPairGenerator.RSA", PairGenerator::class.java.name)
                }
            })
        }
    }
}
