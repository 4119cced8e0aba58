/*
 * Holds one access-control entry as plain strings (its id, user, prstatus and owner) plus an
 * Integer override. The package-private constructor sets all of them together, and each can be
 * changed through a setter.
 */
package gran.cache;

public class InternalACL
    implements Comparable
{
    String userId, prstatusId, aclId, ownerId;
    Integer override;

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getPrstatusId()
    {
        return prstatusId;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    public void setPrstatusId(String prstatusId)
    {
        this.prstatusId = prstatusId;
    }

    InternalACL(String aclId, String user, String prstatus, String owner, Integer override)
    {
        userId = user;
        prstatusId = prstatus;
        this.aclId = aclId;
        ownerId = owner;
        this.override = override;
    }

    public String getAclId()
    {
        return aclId;
    }

    public void setAclId(String aclId)
    {
        this.aclId = aclId;
    }

    /**
     * Two entries are equal when their aclId strings match, whatever the other fields hold.
     */
    public boolean equals(Object o)
    {
        return (o instanceof InternalACL && ((InternalACL)o).getAclId().equals(getAclId()));
    }

    public int hashCode()
    {
        return getAclId().hashCode();
    }
    /**
     * Orders entries by aclId in reverse, because the argument's id is compared to this one's.
     * Sorting therefore puts an entry with id "b" before one with id "a".
     */
    public int compareTo(Object o)
    {
        return ((InternalACL)o).getAclId().compareTo(getAclId());
    }

    public Integer getOverride()
    {
        return override;
    }

    public void setOverride(Integer override)
    {
        this.override = override;
    }
}
