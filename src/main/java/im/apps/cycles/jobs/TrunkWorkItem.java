/*
 * Runs one project's trunk through a numbered chain of steps: reset and pull the git branch, run
 * the build script, run the test script, then promote and deploy. runStep maps a step number to
 * one of these and returns the step's Result carrying the number of the step to run next, with 0
 * after deploy. Scripts run through cmd.exe /C from the root of the git working tree, and their
 * output goes to a ShellUpdateLogger. Exit code 0 counts as success. Promote and deploy only log
 * their step and wait two seconds.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class TrunkWorkItem extends WorkItem
{
    public static class Testing
    {
        
    }
    
    public static class Tests extends TestBase
    {
        @Test
        public void testStuff()
        {
            // Builds a git repo whose build.bat echoes a line, then clones it. It runs the item on
            // a job manager, polling every 200 ms until active() turns false.
            try (TemporaryDirectory temp = TemporaryDirectory.create())
            {
                JobManager<Job> jobManager = JobManager.start(5);
                Git.Testing.create(temp.slash("cyclestest"), "build.bat", "echo building cyclestest");
                Git git = Git.cloneFrom(temp.slash("local"), temp.slash("cyclestest").path());
                WorkItemLog log = WorkItemLog.Testing.create();
                TrunkWorkItem trunk = new TrunkWorkItem(log, git, Project.Testing.cyclestest());
                trunk.startOn(jobManager);
                while (trunk.active())
                {
                    Threads.sleep(200);
                }
                jobManager.shutdownWhenAllDone();
                assertContains("building cyclestest", WorkItemLog.Testing.text(log));
                assertContains("Succeeded", WorkItemLog.Testing.text(log));
            }
        }
    }
    
    /**
     * Working copy the scripts run in; its root is the base for every script path.
     */
    private final Git _git;
    private final Project _project;
    
    public TrunkWorkItem(WorkItemLog log, Git git, Project project)
    {
        super(log);
        
        _git = git;
        _project = project;
    }
    
    protected Result doBuild()
    {
        _log.beginStep("Build");
        // Script paths in the project are relative to the working tree root.
        Filename script = _git.root().slash(_project.trunk.buildScript);
        _log.process("Running build script " + script);
        ShellOutput output = Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", script.path());
        // Blocks until the script exits; any nonzero exit code becomes the "Script failed" result.
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        
        return exitCode == 0 ? Result.success() : Result.failure("Script failed");
    }
    
    protected Result doClean()
    {
        _log.beginStep("Clean build");
        // Resets and pulls the trunk branch. On failure, the pull's error message is passed on
        // after the prefix "git pull failed: ".
        Result pullResult = _git.resetAndPull(_project.trunk.branch);
        if (pullResult.failed())
        {
            return Result.failure("git pull failed: " + pullResult.errorMessage());
        }
        
        return Result.success();
    }
    
    protected Result doDeploy()
    {
        _log.beginStep("Deploy");
        Threads.sleep(2000);
        return Result.success();
    }
    
    private Result doPromote()
    {
        _log.beginStep("Promote");
        Threads.sleep(2000);
        return Result.success();
    }
    
    private Result doTests()
    {
        _log.beginStep("Tests");
        
        String testScript = _project.trunk.testScript;
        // A null or empty test script is not an error: the step succeeds without running anything.
        if (StringEx.isNullOrEmpty(testScript))
        {
            _log.process("No test script configured");
            return Result.success();
        }
        
        // testScript is known to be non-null here because of the check above.
        Filename script = _git.root().slash(Ensure.notNull(testScript));
        _log.process("Running test script " + script);
        
        // A configured script that is missing from the working tree fails the step before the
        // shell is started.
        if (!script.exists())
        {
            return Result.failure("Test script not found: " + testScript);
        }
        
        ShellOutput output = Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", script.path());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        return exitCode == 0 ? Result.success() : Result.failure("Script failed");
    }
    
    @Override
    public String name()
    {
        return _project.displayName;
    }
    
    @Override
    protected ValueResult<Integer> runStep(int step)
    {
        // These defaults cover any step outside 1 to 5, such as 0: the result is the "Unknown
        // state" failure with next step 0.
        Result result = Result.failure("Unknown state");
        int nextState = 0;
        // Example: step 3 runs doTests and returns its Result with value 4; step 5 runs doDeploy
        // and returns value 0.
        switch (step)
        {
            case 1:
                nextState = 2;
                result = doClean();
                break;
                
            case 2:
                nextState = 3;
                result = doBuild();
                break;
                
            case 3:
                nextState = 4;
                result = doTests();
                break;
            
            case 4:
                nextState = 5;
                result = doPromote();
                break;
                
            case 5:
                nextState = 0;
                result = doDeploy();
                break;
        }
        
        return result.withValue(nextState);
    }
}
