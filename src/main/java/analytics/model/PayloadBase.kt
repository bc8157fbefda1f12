package analytics.model

/**
 * Sealed, so every subclass must be declared in this module and package.
 */
internal sealed class PayloadBase

/** The offered experiments; an empty list means the offer was refused. */
internal data class OffersPayload(val offers: List<SuitableExperiment>) : PayloadBase()

/** The backend could not be reached. */
internal object OffersNoConnection : PayloadBase()

/** The backend answered with an error or an unreadable offer. */
internal object OffersError : PayloadBase()
