package tv.zenmetor.smartlib.ad

/**
 * Immutable value; data class equality compares all four string fields.
 */
data class NonLinearResource(
    /**
     * The URL to the non-linear resource.
     */
    val url: String,
    /**
     * The parameters of this resource.
     */
    val parameters: String,
    /**
     * The ad creative identifier
     */
    val creativeId: String,
    /**
     * The URL that will be opened if the user clicks on this resource.
     */
    val clickURL: String
)
