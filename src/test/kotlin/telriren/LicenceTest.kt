/*
 * Feeds rememberLicence tokens that must all be rejected: null, empty, malformed text, an RS256
 * token signed by a freshly generated RSA key, an HS256 token with a literal HMAC key, and the
 * RS256 token with its signature removed. A mutable state drives the composition, so the one
 * License is re-derived for each token once the rule is idle.
 */
package telriren

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Only a token signed for the built-in public key makes a valid licence. */
class LicenceTest {
    @get:Rule
    val rule = createComposeRule()

    private val base64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Builds header.claims from base64url JSON without padding, then signs exactly those bytes, so
     * the tokens differ only in algorithm and key.
     */
    private fun token(alg: String, sign: (ByteArray) -> ByteArray): String {
        val header = base64.encodeToString("""{"alg":"$alg","typ":"JWT"}""".toByteArray())
        val claims = base64.encodeToString("""{"sub":"acme","exp":4102444800,"collection":true}""".toByteArray())
        val signed = "$header.$claims"
        return "$signed.${base64.encodeToString(sign(signed.toByteArray()))}"
    }

    @Test
    fun garbageTokensOfAnotherRsaKeyAndHs256TokensStayInvalid() {
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val otherRsa = token("RS256") { data ->
            Signature.getInstance("SHA256withRSA").run { initSign(otherKey.private); update(data); sign() }
        }
        val hs256 = token("HS256") { data ->
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")); doFinal(data) }
        }
        // Keeps the header and claims and the trailing dot, but leaves the signature part empty.
        val unsigned = otherRsa.substringBeforeLast('.') + "."
        val tokens = listOf(null, "", "garbage", "a.b.c", otherRsa, hs256, unsigned)

        var current by mutableStateOf<String?>(null)
        lateinit var licence: License
        rule.setContent { licence = rememberLicence(current) }
        tokens.forEach { token ->
            current = token
            rule.waitForIdle()
            assertFalse("accepted: $token", licence.isValid())
        }
    }
}
