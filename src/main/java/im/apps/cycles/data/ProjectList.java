/*
 * Holds the projects of a data store and lets other parts of the program follow them. projects()
 * reads every stored value as a Project, through a Lazy wrapper, and turns them into an
 * observable. As each one is read, the shared GlobalTime is moved past that project's time. add()
 * writes a project to the store under its id. markDirty() and dirtyProjects() form a separate
 * channel: projects pushed in by markDirty reach dirtyProjects() subscribers on the thread pool.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Lazy;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

/**
 * Repository of project data.  This basically attaches a pubsub mechanism onto a data store.
 */
public class ProjectList
{
    public static class Testing
    {
        /**
         * Uses a fresh GlobalTime, so the fixture's time doesn't depend on any other test object.
         */
        public static ProjectList create()
        {
            return create(GlobalTime.create());
        }
        
        public static ProjectList create(GlobalTime time)
        {
            // Writes one project file into a temporary directory and opens a list over it. The
            // project has id 1001 and a single shadow on branch fred.
            TemporaryDirectory tempDir = TemporaryDirectory.create();
            // The JSON mixes quoted and unquoted keys (fetchUrl, pushUrl, shadows). testTestObject
            // checks that those fields come back, so the store's parser must accept both forms.
            tempDir.write("1001.project",
                "{\n" +
                "    \"id\": \"1001\",\n" +
                "    \"time\": \"21\",\n" +
                "    \"displayName\": \"Cycles Test\",\n" +
                "\n" +
                "    \"trunk\": {\n" +
                "        \"remoteRepository\": {\r\n" +
                "            fetchUrl: \"git://github.com/exampleuser/cyclestest.git\",\n" +
                "            pushUrl: \"https://github.com/exampleuser/cyclestest.git\"\n" +
                "        },\n" +
                "        \"branch\": \"master\",\n" +
                "        \"buildScript\": \"build.bat\",\n" +
                "        \"testScript\": \"test.bat\"\n" +
                "    },\n" +
                "    shadows: [{\n" +
                "        \"displayName\": \"Cycles Test - shadow fred\",\n" +
                "        \"branch\": \"fred\"\n" +
                "    }]\n" +
                "}");
            
            // Passes the same "project" argument that open(GlobalTime, Filename) uses for a real
            // directory.
            DataStore store = DataStoreInDirectory.inTemp(tempDir, "project");
            return new ProjectList(store, time);
        }
    }
    
    public static class Tests extends TestBase
    {
        @Test
        public void testAdd()
        {
            DataStore dataStore = DataStoreInMemory.create();
            
            // Opens two lists over one in-memory store, and the project added through the first
            // must be read back by the second. So the test covers the round trip through the
            // store, not state kept inside a ProjectList. The expected values are the ones
            // Project.Testing.create supplies.
            ProjectList other = ProjectList.open(GlobalTime.create(), dataStore);
            other.add(Project.Testing.create());
            
            ProjectList projectList = ProjectList.open(GlobalTime.create(), dataStore);
            List<Project> projects = projectList.projects().toList();
            assertEquals(1, projects.size());
            Project onlyProject = projects.get(0);
            assertTrue(onlyProject.id.length() > 0);
            assertEquals("Blah", onlyProject.displayName);
            assertEquals("git://fetch", onlyProject.trunk.remoteRepository.fetchUrl);
            assertEquals("git://push", onlyProject.trunk.remoteRepository.pushUrl);
            assertEquals("master", onlyProject.trunk.branch);
            assertEquals("build.sh", onlyProject.trunk.buildScript);
            assertEquals("test.sh", onlyProject.trunk.testScript);
            
            assertEquals(1, onlyProject.shadows.size());
            Project.Shadow onlyShadow = onlyProject.shadows.get(0);
            assertEquals("jane", onlyShadow.branch);
            assertEquals("Jane's branch", onlyShadow.displayName);
        }
        
        @Test
        public void testTestObject()
        {
            // Reads back the single project written by Testing.create and checks its fields,
            // including the lone shadow.
            ProjectList projectList = Testing.create();
            List<Project> projects = projectList.projects().toList();
            assertEquals(1, projects.size());
            Project onlyProject = projects.get(0);
            assertEquals("1001", onlyProject.id);
            assertEquals("Cycles Test", onlyProject.displayName);
            assertEquals("git://github.com/exampleuser/cyclestest.git", onlyProject.trunk.remoteRepository.fetchUrl);
            assertEquals("https://github.com/exampleuser/cyclestest.git", onlyProject.trunk.remoteRepository.pushUrl);
            assertEquals("master", onlyProject.trunk.branch);
            assertEquals("build.bat", onlyProject.trunk.buildScript);
            assertEquals("test.bat", onlyProject.trunk.testScript);
            
            assertEquals(1, onlyProject.shadows.size());
            Project.Shadow onlyShadow = onlyProject.shadows.get(0);
            assertEquals("Cycles Test - shadow fred", onlyShadow.displayName);
            assertEquals("fred", onlyShadow.branch);
        }
    }
    
    public static ProjectList open(GlobalTime time, DataStore dataStore)
    {
        return new ProjectList(dataStore, time);
    }
    
    /**
     * Wraps the directory in a DataStoreInDirectory with the "project" argument, the same one the
     * Testing fixture uses, then delegates to the DataStore overload.
     */
    public static ProjectList open(GlobalTime time, Filename projectDir)
    {
        return open(time, DataStoreInDirectory.in(projectDir, "project"));
    }
    
    private final DataStore _dataStore;
    /**
     * Carries projects passed to markDirty; nothing in this class writes them to the store.
     */
    private final Subject<Project> _dirtyProjects = Subject.create();
    /**
     * Set in the constructor and read only through projects(). Because create() holds the store
     * read, building a ProjectList doesn't itself touch the store.
     */
    private Lazy<Observable<Project>> _projects;
    private final GlobalTime _time;
    
    private ProjectList(DataStore dataStore, GlobalTime time)
    {
        _dataStore = dataStore;
        _time = time;
        
        // Keep the global time ahead of every loaded project's time
        Actions.Action1<Project> adjustTime = new Actions.Action1<Project>()
        {
            @Override
            public void run(Project project)
            {
                _time.movePast(project.time);
            }
        }; 
        
        _projects = new Lazy<Observable<Project>>()
        {
            @Override
            protected Observable<Project> create()
            {
                // valuesAs reads each stored entry as a Project. touch attaches adjustTime, so the
                // global time is moved past each project read from the store.
                return _dataStore.valuesAs(Project.class).touch(adjustTime).toObservable();
            }
        };
    }
    
    public void add(Project project)
    {
        // Only writes to the store; it neither calls markDirty nor moves the global time.
        // project.id must be set because it is the key.
        _dataStore.set(project.id, project);
    }
    
    public Observable<Project> dirtyProjects()
    {
        // observeOn(Scheduler.threadPool) means subscribers are notified on the pool, not on the
        // thread that called markDirty.
        return _dirtyProjects.observeOn(Scheduler.threadPool);
    }
    
    public void markDirty(Project project)
    {
        // Pushes into the subject; subscribers receive it through dirtyProjects().
        _dirtyProjects.onNext(project);
    }
    
    public Observable<Project> projects()
    {
        return _projects.value();
    }
    
    public GlobalTime time()
    {
        return _time;
    }
}
