/* Stand-in backend routes for the SDK (com.eltenix.analytics): filled by its issue. */
package standin;

final class AnalyticsRoutes {
    private AnalyticsRoutes() {
    }

    static void install(BackendStandIn standIn) {
    }
}
