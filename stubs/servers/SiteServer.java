// Stand-in for the site server (see LocalServers), on this machine at the address the app's
// "server_ip" setting names: POST /site with f_html, f_css and f_js stores the three files as
// index.html, styles.css and jscript.js in a new folder and answers the folder's path; GET
// /sites/<path> serves them. /announcement.txt serves the backend's announcement.
package servers;

import static servers.LocalServers.params;
import static servers.LocalServers.send;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

class SiteServer implements LocalServers.Handler {
    private final Path sites;
    private final Backend backend;

    SiteServer(Path sites, Backend backend) {
        this.sites = sites;
        this.backend = backend;
    }

    @Override
    public void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/announcement.txt")) {
            synchronized (backend) {
                send(exchange, backend.announcement);
            }
        } else if (path.equals("/site") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> p = params(exchange);
            String folder = UUID.randomUUID().toString().substring(0, 8);
            Path site = Files.createDirectories(sites.resolve(folder));
            Files.writeString(site.resolve("index.html"), p.getOrDefault("f_html", ""));
            Files.writeString(site.resolve("styles.css"), p.getOrDefault("f_css", ""));
            Files.writeString(site.resolve("jscript.js"), p.getOrDefault("f_js", ""));
            send(exchange, folder + "/");
        } else if (path.startsWith("/sites/")) {
            String file = path.substring("/sites/".length());
            LocalServers.sendFile(exchange, sites, file.endsWith("/") ? file + "index.html" : file);
        } else {
            LocalServers.notFound(exchange);
        }
    }
}
