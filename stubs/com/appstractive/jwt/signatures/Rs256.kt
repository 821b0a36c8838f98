/*
 * Stand-in for the RS256 part of jwt-kt's RSA module (`com.appstractive:jwt-rsa-kt`), which the
 * package registries do not serve. It gives the one call this project makes,
 * `jwt.verify { rs256 { pem(publicKeyBytes) } }`: a real RS256 (RSASSA-PKCS1-v1_5 with SHA-256)
 * check built on java.security, registered through jwt-kt's `Verifier.algorithm(...)`.
 */
package com.appstractive.jwt.signatures

import com.appstractive.jwt.Algorithm
import com.appstractive.jwt.JWT
import com.appstractive.jwt.VerificationAlgorithm
import com.appstractive.jwt.Verifier
import dev.whyoleg.cryptography.CryptographyProviderApi
import dev.whyoleg.cryptography.operations.SignatureVerifier
import dev.whyoleg.cryptography.operations.VerifyFunction
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Collects the public key an RS256 signature is checked against. */
class RS256VerificationBuilder internal constructor() {
    internal var key: PublicKey? = null

    /** A PEM `PUBLIC KEY` (X.509 SubjectPublicKeyInfo) of an RSA key. */
    fun pem(bytes: ByteArray) {
        val body = bytes.decodeToString()
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("-----") }
            .joinToString("")
        key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body)))
    }
}

/** Accepts tokens whose header says RS256 and whose signature matches the configured key. */
fun Verifier.rs256(configure: RS256VerificationBuilder.() -> Unit) {
    val key = RS256VerificationBuilder().apply(configure).key ?: error("rs256: no key given")
    algorithm(Algorithm.RS256, RS256Verification(key))
}

/** RS256 verification with java.security. */
class RS256Verification(private val key: PublicKey) : VerificationAlgorithm {

    override suspend fun verifier(jwt: JWT): SignatureVerifier = JdkRs256Verifier(key)

    override suspend fun verify(jwt: JWT): Boolean = runCatching {
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(jwt.signedData.encodeToByteArray())
            verify(jwt.signature)
        }
    }.getOrDefault(false)
}

@OptIn(CryptographyProviderApi::class)
private class JdkRs256Verifier(private val key: PublicKey) : SignatureVerifier {
    override fun createVerifyFunction(): VerifyFunction = object : VerifyFunction {
        private val signature = Signature.getInstance("SHA256withRSA").apply { initVerify(key) }

        override fun update(source: ByteArray, startIndex: Int, endIndex: Int) {
            signature.update(source, startIndex, endIndex - startIndex)
        }

        override fun tryVerify(signature: ByteArray, startIndex: Int, endIndex: Int): Boolean =
            runCatching { this.signature.verify(signature, startIndex, endIndex - startIndex) }.getOrDefault(false)

        override fun verify(signature: ByteArray, startIndex: Int, endIndex: Int) {
            check(tryVerify(signature, startIndex, endIndex)) { "Invalid signature" }
        }

        override fun reset() {
            signature.initVerify(key)
        }

        override fun close() {}
    }
}
