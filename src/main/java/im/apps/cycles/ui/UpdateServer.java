/*
 * Answers the UI's polling requests with a JSONP-style reply, callback(json), built from the job
 * list and the project list. At construction it subscribes to the project list's observable and
 * keeps the newest Project for each id in a map guarded by a lock. Each request reads a start time
 * from the last segment of the URL. The reply carries the current global time, the jobs since that
 * time and the projects whose time is greater than it. It also carries the server info, but only
 * when the start time is 0.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Implements the REST server, which the UI can periodically poll.
 * This wraps JobsList and ProjectList.
 * The caller can ask for everything (0), or for changes since the last time.
 * Server info is only sent in the initial message.
 */
public class UpdateServer implements RestHandler
{
    public static class Testing
    {
        public static RestHandler create()
        {
            // The server uses the jobs list's GlobalTime, while the project fixture creates its
            // own.
            JobsList jobs = Ensure.notNull(JobsList.Testing.create());
            ServerInfo serverInfo = ServerInfo.Testing.withName("orion");
            return UpdateServer.create(jobs.time(), serverInfo, jobs, ProjectList.Testing.create());
        }
    }
    
    public static class Tests extends TestBase
    {
        @Test
        public void testServerInformation()
        {
            RestHandler update = Testing.create();
            // Requesting .../0 asks for everything, so the reply must include the server info
            // named orion.
            RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0", update);
            assertContains("orion", result.data);
        }
    }
    
    /**
     * The shape encoded as JSON for each reply. An empty job or project list is stored as null
     * rather than as an empty list.
     */
    private class UpdateMessage
    {
        @Nullable
        private final List<Project> projects;
        
        @Nullable
        private final List<JobsList.Entry> queue;
        
        @Nullable
        public final ServerInfo server;
        
        /**
         * The global time when the reply was built, which a client can send back as the start of
         * its next poll.
         */
        private final int time;
        
        public UpdateMessage(int time, @Nullable ServerInfo serverInfo, List<JobsList.Entry> jobs, List<Project> projects)
        {
            this.time = time;
            this.server = serverInfo;
            this.queue = jobs.size() > 0 ? jobs : null;
            this.projects = projects.size() > 0 ? projects : null;
        }
    }
    
    public static RestHandler create(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects)
    {
        return new UpdateServer(time, server, jobs, projects);
    }
    
    /**
     * Latest Project seen for each id. It is filled only by _projectChanged and read by
     * projectsSince, both under _lockObject.
     */
    private final Map<String, Project> _currentProjects = new HashMap<String, Project>();
    
    private final JobsList _jobs;
    private final Object _lockObject = new Object();
    
    /**
     * A later emission with the same id replaces the earlier Project, so the map holds one entry
     * per project id.
     */
    private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project>()
    {
        @Override
        public void run(Project theProject)
        {
            synchronized (_lockObject)
            {
                _currentProjects.put(theProject.id, theProject);
            }
        }
    };
    
    private final ProjectList _projects;
    private final ServerInfo _server;
    private final GlobalTime _time;
    
    private UpdateServer(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects)
    {
        _time = time;
        _server = server;
        _jobs = jobs;
        _projects = projects;
        
        // This subscription is the only way projects reach _currentProjects.
        projects.projects().subscribe(_projectChanged);
    }
    
    @Override
    public RestResult handle(RestConnection connection)
    {
        System.out.println("Got request for " + connection.url());
        
        int startAt = Safe.integer(connection.url().filename());
        System.out.println("starting at " + startAt);
        System.out.println(connection.url().string("callback"));
        // The JSON is wrapped in a call to this callback parameter, so the UI receives it as a
        // script.
        String callback = connection.url().string("callback");
        
        // If the caller asks for all the data, send the server info
        ServerInfo server = startAt == 0 ? _server : null;
        
        // Example: startAt 0 sends the server info and every project with a time above 0. A later
        // startAt sends only what changed after it, without the server info.
        UpdateMessage message = new UpdateMessage(_time.peek(), server, _jobs.jobsSince(startAt), projectsSince(startAt));
        return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");
    }
    
    private List<Project> projectsSince(int time)
    {
        synchronized (_lockObject)
        {
            List<Project> result = new ArrayList<Project>();
            for (Project toCheck : _currentProjects.values())
            {
                // The comparison is strictly greater, so a project whose time equals the requested
                // time is left out. For example, time 21 is skipped for startAt 21 but sent for
                // startAt 20.
                if (toCheck.time > time)
                {
                    result.add(toCheck);
                }
            }
            
            return result;
        }
    }
}
