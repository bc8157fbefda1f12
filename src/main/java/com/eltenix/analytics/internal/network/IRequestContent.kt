package com.eltenix.analytics.internal.network

/**
 * Body plus its headers; getBase64Headers is kept separate from the plain headers of getHeader.
 */
internal interface IRequestContent {
    fun isEmpty() : Boolean
    fun getContent() : ByteArray
    fun getHeader() : Map<String, String>
    fun getBase64Headers() : Map<String, String>

    companion object {
        const val HEADER_KEY_TYPE = "Content-type"
    }
}
