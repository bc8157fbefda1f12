package app.progress

/**
 * This class represents a location within a game
 * @param name Name of the location id
 * @param source Source the player used to get to this location
 * @param difficulty Difficulty of this location
 */
data class Location(
    val name: String,
    val source: String?,
    val difficulty: Int?

) {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode and
     * copy.
     */
    val timestamp = System.currentTimeMillis() // The time this location object was created
}
