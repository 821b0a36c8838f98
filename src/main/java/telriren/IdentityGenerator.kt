package telriren

import java.security.SecureRandom

/** Makes the ids of new pages, fields, positions, rows and attachments. */
fun interface IdentityGenerator {
    fun generate(): String

    companion object {
        private val random = SecureRandom()

        /** 24 hex digits, like the ids of the documents. */
        val default: IdentityGenerator = IdentityGenerator {
            // 12 random bytes give 24 hex digits.
            val bytes = ByteArray(12).also { random.nextBytes(it) }
            // "%02x" pads each byte to two digits, so 0x0a becomes "0a" and the length is always
            // 24.
            bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
