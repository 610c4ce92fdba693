package im.apps.cycles.jobs;

import im.common.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The log of one work item: its steps and what they print, written and flushed line by line.
 */
public class WorkItemLog implements Disposable
{
    public static class Testing
    {
        /** A log kept in memory, whose text Testing.text gives */
        public static WorkItemLog create()
        {
            return new WorkItemLog(new ByteArrayOutputStream());
        }
        
        public static String text(WorkItemLog log)
        {
            return ((ByteArrayOutputStream) log._output).toString(StandardCharsets.UTF_8);
        }
    }
    
    private final OutputStream _output;
    private final PrintStream _writer;
    
    public WorkItemLog(OutputStream output)
    {
        _output = output;
        _writer = new PrintStream(output, true, StandardCharsets.UTF_8);
    }
    
    public synchronized void beginStep(String name)
    {
        _writer.println("== " + name);
    }
    
    @Override
    public synchronized void close()
    {
        _writer.close();
    }
    
    public synchronized void process(String message)
    {
        _writer.println(message);
    }
}
