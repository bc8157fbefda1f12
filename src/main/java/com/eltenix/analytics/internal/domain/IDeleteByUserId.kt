package com.eltenix.analytics.internal.domain

/**
 * A stored row that belongs to one user, so ResourceRepository can drop it by user.
 */
interface IDeleteByUserId {
    var userId: Long
}
