package analytics.dispatch

import com.eltenix.analytics.internal.domain.User

/**
 * Orders stored users by session id, oldest first; users without a session come last.
 */
internal class UserOrderComparator : Comparator<User> {
    override fun compare(a: User, b: User): Int =
        (a.sessionId ?: Long.MAX_VALUE).compareTo(b.sessionId ?: Long.MAX_VALUE)
}
