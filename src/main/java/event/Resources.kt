/*
 * Wraps a map from resource names to amounts; the map itself is replaceable.
 */
package event

public data class Resources (
        public var resource: Map<String, Long>
)
