/* Stand-in backend routes for the older SDK (com.eltenix.core): filled by its issue. */
package standin;

final class LegacyRoutes {
    private LegacyRoutes() {
    }

    static void install(BackendStandIn standIn) {
    }
}
