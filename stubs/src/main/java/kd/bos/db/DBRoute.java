// Stand-in of the host platform: a database route; the stand-in has one database.
package kd.bos.db;

public class DBRoute {

    private final String route;

    private DBRoute(String route) {
        this.route = route;
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }

    @Override
    public String toString() {
        return route;
    }
}
