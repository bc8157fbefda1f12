/*
 * Holds one notification action button, whose toString labels it Buttons.
 */
package messaging

internal data class MessagingButton(
    var buttonId: String,
    var activationMode: String,
    var buttonText: String
) {
    override fun toString(): String =
        "Buttons(id=$buttonId, activationMode=$activationMode, text=$buttonText)"
}
