/*
 * Mutable holder for categories, starting as an empty list.
 */
package messaging

internal class MessagingCategoryList() {
    var categories: ArrayList<MessagingCategory> = arrayListOf()
}
