/*
 * Checks that DefaultUrlBuilder joins path segments with slashes, keeps one value per query key in
 * that key's first position, and adds no ? when there are no parameters.
 */
package network

import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultUrlBuilderTest {

    @Test
    fun joinsPathSegmentsAndQueryParametersWithEachKeyOnce() {
        val builder = DefaultUrlBuilder("http://127.0.0.1:8080")
        builder.appendPath("v2")
        builder.appendPath("analytics")
        builder.setQueryParam("app", "key1")
        builder.setQueryParam("app", "key2")
        builder.setQueryParam("v", "3")

        assertEquals("http://127.0.0.1:8080/v2/analytics?app=key2&v=3", builder.build().toString())
        assertEquals("http://127.0.0.1:8080", DefaultUrlBuilder("http://127.0.0.1:8080").build().toString())
        // Values are form-encoded: a space becomes +, & becomes %26 and = becomes %3D.
        builder.setQueryParam("app", "a b&c=d")
        assertEquals("app=a+b%26c%3Dd&v=3", builder.build().query)
    }
}
