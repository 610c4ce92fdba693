/*
 * Starts the HTTP server for the update feed and wraps it, so that closing this object stops the
 * server. start builds a ServerInfo from the given name and hands it, with the controller's time,
 * the jobs and the projects, to UpdateServer, which serves /update/ and all below it; the private
 * constructor leaves start as the only way in.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The HTTP server of Cycles: the update feed at http://localhost:PORT/update/TICK?callback=NAME.
 */
public class CyclesServer implements Disposable
{
    public static class Tests extends TestBase
    {
        @Test
        public void testFeedOverHttp() throws Exception
        {
            CyclesController controller = CyclesController.Testing.create();
            int port = controller.configuration().port;
            // The port comes from the test controller's configuration, and try-with-resources
            // stops the server at the end, even when an assertion fails.
            try (CyclesServer ignored = start(port, "orion", controller, ProjectList.Testing.create(controller.time()), JobsList.Testing.create(controller)))
            {
                URL feed = URI.create("http://localhost:" + port + "/update/0?callback=cb").toURL();
                String body = new String(feed.openStream().readAllBytes(), StandardCharsets.UTF_8);
                assertStartsWith("cb({", body);
                assertContains("\"name\":\"orion\"", body);
                assertContains("Cycles Test", body);
                URL other = URI.create("http://localhost:" + port + "/other").toURL();
                // Only /update/ and what lies below it reach the handler, so the RestServer
                // answers /other with 404.
                assertEquals(404, ((HttpURLConnection) other.openConnection()).getResponseCode());
            }
        }
    }
    
    public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        ServerInfo server = new ServerInfo(name);
        return new CyclesServer(RestServer.start(port, "/update/", UpdateServer.create(controller.time(), server, jobs, projects)));
    }
    
    private final RestServer _server;
    
    private CyclesServer(RestServer server)
    {
        _server = server;
    }
    
    @Override
    public void close()
    {
        // stop(0) gives no delay, so exchanges in progress are not waited for.
        _server.close();
    }
}
