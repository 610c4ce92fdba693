package im.apps.cycles.jobs;

import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.jobs.Job;
import im.common.jobs.JobManager;

/**
 * Work run in numbered steps on a job manager. Each step's result names the next step; 0 ends the
 * work, and so does a failed result or an exception. The log gets each failure and the outcome,
 * and is closed at the end.
 */
public abstract class WorkItem implements Job
{
    /**
     * Writes each line of a script's output to the log.
     */
    public class ShellUpdateLogger implements Actions.Action1<String>
    {
        @Override
        public void run(String line)
        {
            _log.process(line);
        }
    }
    
    protected final WorkItemLog _log;
    private volatile boolean _active = true;
    
    protected WorkItem(WorkItemLog log)
    {
        _log = log;
    }
    
    /**
     * True from the start until the work has ended.
     */
    public boolean active()
    {
        return _active;
    }
    
    public abstract String name();
    
    @Override
    public void run()
    {
        String outcome = "Succeeded";
        try
        {
            int step = 1;
            while (step != 0)
            {
                ValueResult<Integer> result = runStep(step);
                if (result.failed())
                {
                    _log.process(result.errorMessage());
                    outcome = "Failed";
                    break;
                }
                step = result.value();
            }
        }
        catch (RuntimeException theException)
        {
            _log.process(theException.toString());
            outcome = "Failed";
        }
        _log.process(outcome + ": " + name());
        _log.close();
        _active = false;
    }
    
    protected abstract ValueResult<Integer> runStep(int step);
    
    public void startOn(JobManager<Job> jobManager)
    {
        jobManager.add(this);
    }
}
