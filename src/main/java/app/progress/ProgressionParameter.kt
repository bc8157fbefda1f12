package app.progress

/**
 * This class provides extra parameters about a progression event
 *
 * @param success If the user finished the progression event
 * @param duration Time the user took to complete the event
 * @param difficulty Difficulty of event
 * @param source Source the player used to get to this event
 */
data class ProgressionParameter(
    val success: Boolean,
    val duration: Int?,
    val difficulty: Int?,
    val source: String?
)
