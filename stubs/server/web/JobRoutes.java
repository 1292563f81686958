// Part of the web stand-in (stubs/server/web/WebServer.java): routes added by a later stand-in.

import java.util.Map;

final class JobRoutes {
    private JobRoutes() { }

    static void register(Map<String, WebServer.Route> routes) {
    }
}
