/*
 * Turns an optional licence token into a License value held as Compose state. rememberLicence
 * keeps that state across recompositions. Each time the token changes, a launched effect parses it
 * as a JWT, checks its RS256 signature against the embedded public key and stores the claims.
 * Until the effect finishes, and whenever any step throws, callers see License.invalid.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.appstractive.jwt.JWT
import com.appstractive.jwt.from
import com.appstractive.jwt.signatures.rs256
import com.appstractive.jwt.verify
import telriren.utils.toMap
import kotlinx.io.bytestring.encodeToByteString

@Composable
fun rememberLicence(license: String?): License {

    var l by remember {
        mutableStateOf(License.invalid)
    }

    // Keyed on the token string, so the effect is cancelled and restarted only when a different
    // value arrives, not on every recomposition.
    LaunchedEffect(license) {

        // A new token starts invalid, so a later null or bad token does not keep an earlier licence.
        l = License.invalid
        if (license == null) return@LaunchedEffect

        // A throw from parsing, key loading or verification goes to onFailure, which only prints
        // the trace, so l stays License.invalid.
        runCatching {

            // RS256 public key the license token signature is checked against
            val pub = """
                    -----BEGIN PUBLIC KEY-----
                    MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAovJjOjuezMevI8lGj8ez
                    puCFbWJENWH+jki1roZolNEy2PEZdElJr+9uMQKa+NLaT5qyE/gPThbSuSHssIXB
                    dqjEotEsQBzpYEqa/T7suEX0dmdEdzzxWk6J4fUZptfACVUYbNcPln8xCKSOu8CC
                    WuqL1FR/h7m45Etl7erYcN6HebaWlUF1z2Nitim8+PcE5sx/0Tab298/U0GZWmfv
                    S/S4FXYGkST97rFWy+VxwCHyNblpHw+rQYegOINmBkTxAmy9UPGw37QKswEX3DWZ
                    FTI5XDiiBQhSlLgsX3iqa4lapBt+UM6ryYP8nFqLrr2KrCud6SfGl1ixSQx/N55V
                    SxRa/ZAfnJcOHjKQCVb+gzEZqkGkh5kDoR7a4f/qdBEm4Dvs7xSUJPEUZO2jvgHw
                    g+FU1Cz6iTbs3uz9lsgqVYm9SeW6N3ZyY6GVF6j9uy+r0kkat8zTjPBesml0lmbH
                    BUjpxUpnwBuX0HAlmOSNeXyWYao12+azf474Pm9p89dFlh8zGdNRcL3QBK0M7Ymk
                    p75+nAPHdP0GofcSElpvarcg8sRoXAjh532N3Je/qE209s9BdSeFTaLeBW0K9knr
                    ymOdRsNSdCbiObCha0CyOZYvv1hYm2X9gau8Wpill1ZkhGef9gbI+nRbw/bdHwEx
                    T5tAsDz0zsS5rWFOoqzal+UCAwEAAQ==
                    -----END PUBLIC KEY-----
                """.trimIndent().encodeToByteString().toByteArray()

            val jwt = JWT.from(license)
            val isValid = jwt.verify { rs256 { pem(pub) } }

            // valid records only that the token parsed; verified carries the signature result
            // separately, so a parsed token with a bad signature gives valid = true and verified =
            // false.
            l = License(
                valid = true,
                verified = isValid,
                values = jwt.claims.toMap(),
            )

        }.onFailure { e -> e.printStackTrace() }
    }

    // Returns License.invalid on the first composition, then whatever the effect last wrote.
    return l
}
