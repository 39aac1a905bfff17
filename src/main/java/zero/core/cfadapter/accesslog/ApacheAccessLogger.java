/*
 * Turns an Apache-style format string into an ordered chain of loglets and runs that chain to
 * build one access-log line. init parses the string with FormatDescriptor.parseFormat, creates the
 * ApacheAccessLogHelper nested class that each descriptor names, and stores the results in
 * delegate. log then calls the loglets in order on one shared buffer. init must run before log,
 * because delegate stays null until then.
 */
package zero.core.cfadapter.accesslog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.AccessLogger;
import zero.core.logging.LogHelper;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public class ApacheAccessLogger implements AccessLogger {

  private static final String CLASS_NAME = ApacheAccessLogger.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

  protected AccessLogger[] delegate;

  @Override
  public void init(Object format) {

    List<FormatDescriptor> descs = FormatDescriptor.parseFormat((String)format);

    // Create instances for each format part
    List<AccessLogger> delegateList = new ArrayList<AccessLogger>(descs.size());
    for (FormatDescriptor desc : descs) {

      // A letter with no matching nested class, such as %z, throws ClassNotFoundException here;
      // that part is logged as a warning and left out of the line, and the rest still load.
      String className = "zero.core.cfadapter.accesslog.ApacheAccessLogHelper$" + desc.getFn();
      try {

        Class cl = Class.forName(className);
        AccessLogger al = (AccessLogger)cl.newInstance();
        al.init(desc);
        delegateList.add(al);

      } catch (Exception e) {
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "init", "UNKNOWN_ACCESSLOGFORMAT", new Object[] { desc.fn }, e);
      }
    }

    // And then into an array
    delegate = new AccessLogger[delegateList.size()];
    int i = 0;
    for (AccessLogger al : delegateList) {
      delegate[i] = al;
      i++;
    }
  }

  @Override
  public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

    // With no delegates this returns false; otherwise it returns the last loglet's result,
    // stopping at the first one that returns false.
    boolean log = false;

    for (AccessLogger al : delegate) {
      log = al.log(buff, req, resp, reqVersion, userid, remoteAddr, numBytes);
      if (log == false) {
        break;
      }
    }

    return log;
  }

}
