package im.apps.cycles.ui;

/**
 * What the update feed tells about this server in its first message.
 */
public class ServerInfo
{
    public static class Testing
    {
        public static ServerInfo withName(String name)
        {
            return new ServerInfo(name);
        }
    }
    
    public final String name;
    
    public ServerInfo(String name)
    {
        this.name = name;
    }
}
