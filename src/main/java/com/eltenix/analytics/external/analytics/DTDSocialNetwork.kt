package com.eltenix.analytics.external.analytics

/**
 * A social network by the name sent to the backend; custom networks take any name.
 */
class DTDSocialNetwork private constructor(val value: String) {
    companion object {
        val Facebook = DTDSocialNetwork("facebook")
        val Twitter = DTDSocialNetwork("twitter")
        val Vkontakte = DTDSocialNetwork("vkontakte")
        val Instagram = DTDSocialNetwork("instagram")

        fun custom(name: String) = DTDSocialNetwork(name)
    }
}
