package com.eltenix.analytics.internal.network

/**
 * Body plus its headers; base64Headers is kept separate from the plain headers of header.
 */
internal interface IRequestContent {
    fun isEmpty() : Boolean
    val content : ByteArray
    val header : Map<String, String>
    val base64Headers : Map<String, String>

    companion object {
        const val HEADER_KEY_TYPE = "Content-type"
    }
}
