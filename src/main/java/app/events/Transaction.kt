/*
 * Mutable pair of a product ID and a JSON array of its transaction IDs.
 */
package app.events

import org.json.JSONArray

data class Transaction(
    var productID: String,
    var transactionIds: JSONArray
)
