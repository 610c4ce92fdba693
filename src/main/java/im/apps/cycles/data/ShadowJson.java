/*
 * Carries a shadow's branch, display name, id and trunk id, each possibly null.
 */
package im.apps.cycles.data;

import javax.annotation.Nullable;

public class ShadowJson
{
    @Nullable
    public String branch;
    
    @Nullable
    public String displayName;
    
    @Nullable
    public String id;
    
    @Nullable
    public String trunkId;
}
