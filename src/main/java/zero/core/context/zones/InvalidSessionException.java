/*
 * Describes a session that could not be used, either because it was missing (wrapping the
 * FileNotFoundException) or because it had expired, recording its creation and access times and
 * whether it idled or timed out. toString picks its message from the notFound flag.
 */
package zero.core.context.zones;

import java.io.FileNotFoundException;

/**
 * This is thrown when one tries to use a session that was 
 * either idled out or invalidated.
 * It is thrown by a {@link SessionGCpersistence} implementation
 * 
 *
 */
public class InvalidSessionException extends RuntimeException
{

    private static final long	serialVersionUID	= -893742442004623089L;

    protected final String		session;
    protected final long		ctime;

    protected final long		atime;

    protected final boolean		notFound;

    protected final boolean		idled;

    protected final boolean		timedout;

    protected final long		now;

    public InvalidSessionException(FileNotFoundException cause, String session)
    {
	super(cause);
	this.session = session;
	atime = 0;
	ctime = 0;
	notFound = true;
	idled = false;
	timedout = false;
	// The rejection time is recorded here so that toString can report it next to ctime and atime.
	now = System.currentTimeMillis();
    }

    public InvalidSessionException(String session, long ctime, long atime, boolean idled, boolean timedout)
    {
	this.session = session;
	this.atime = atime;
	this.ctime = ctime;
	// A zero ctime counts as not found, so toString takes its "not found" branch.
	this.notFound = ctime == 0;
	this.now = System.currentTimeMillis();
	this.idled = idled;
	this.timedout = timedout;
    }

    public String toString()
    {
	if (notFound == true)
	{
	    return "Session " + session + " was not found: " + super.toString();
	}
	else
	{
	    return "Session " + session + " expired. now=" + now + ", ctime=" + ctime + ", atime=" + atime;
	}
    }

}
