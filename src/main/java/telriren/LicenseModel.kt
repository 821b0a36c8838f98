package telriren

/**
 * A licence token read by [rememberLicence]. [valid] says the token could be read, [verified] that
 * its signature matches the built-in public key; [values] are its claims.
 */
data class License(
    val valid: Boolean,
    val verified: Boolean,
    val values: Map<String, Any?>,
) {
    val claims: Map<String, Any?> get() = values

    /**
     * Both checks must hold. A readable token with a bad signature is not valid.
     */
    fun isValid(): Boolean = valid && verified

    companion object {
        val invalid: License = License(valid = false, verified = false, values = emptyMap())
    }
}
