/*
 * Groups action buttons under a category id for printing and comparison.
 */
package messaging

internal data class MessagingCategory(
    var categoryId: String,
    var buttons: List<MessagingButton>
) {
    override fun toString(): String = "MessagingCategory(id=$categoryId, buttons=$buttons)"
}
