// Stand-in of the host platform's API (not the real platform): a database route. Every route
// leads to the same in-process H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
