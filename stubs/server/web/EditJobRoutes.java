// Part of the web stand-in (stubs/server/web/WebServer.java): routes added by a later stand-in.

import java.util.Map;

final class EditJobRoutes {
    private EditJobRoutes() { }

    static void register(Map<String, WebServer.Route> routes) {
    }
}
