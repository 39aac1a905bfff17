/*
 * Supplies one small AccessLogger per Apache log-format letter, and each one appends at most one
 * field of a request/response pair to a shared StringBuilder. The class names carry the letter:
 * lowercase letters get a leading underscore (_h for %h) and uppercase letters stand as they are
 * (U for %U). FormatDescriptor.getFn builds the same names, which is how ApacheAccessLogger finds
 * these classes by reflection. Each loglet reads its optional brace argument from the
 * FormatDescriptor that ApacheLoglet.init stores, so init has to run before log. Missing values
 * are written as '-', and every loglet returns true so the chain keeps going.
 */
package zero.core.cfadapter.accesslog;

import java.net.InetAddress;
import java.net.UnknownHostException;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.network.internal.http.channel.impl.HttpRequestMessageImpl;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public class ApacheAccessLogHelper {

  /**
   * Set by the canonical-host lookup on the first call of getServerName.
   */
  private static String serverName = null;

  /**
   * Separator placed between the three parts of the %r request line.
   */
  public static final String BLANK = " ";
  public static final String QUOTE = "\"";
  /**
   * Placeholder written whenever a field has no value, as Apache does.
   */
  public static final String NONE = "-";

  // Process id
  private static String pid = null;

  /**
   * Reads the id from GlobalContext on first use and caches it; if the lookup gives null, it is
   * tried again on the next call.
   */
  private static String getPid() {

    if (pid == null) {
      pid = (String)GlobalContext.zget("/config/id");
    }

    return pid;

  }

  //
  // CONSTANT
  //
  public static class _str extends ApacheLoglet {

    /**
     * Appends the literal text that parseFormat stored in arg, such as the single space between
     * "%h %u".
     */
    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
      buff.append(format.arg);
      return true;
    }

  }

  // '%a' - Remote IP-address
  public static class _a extends ApacheLoglet {

    /**
     * Needs the request to be an HttpRequestMessageImpl, or the cast throws ClassCastException;
     * takes the address from the service context rather than from the remoteAddr argument that _h
     * uses.
     */
    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      HttpRequestMessageImpl reql = (HttpRequestMessageImpl)req;
      buff.append(reql.getServiceContext().getRemoteAddr().getHostAddress());
      return true;
    }
  }

  // Server IP-address
  public static class A extends ApacheLoglet {

    /**
     * Same cast rule as _a, but reports the local (server) address of the connection.
     */
    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      HttpRequestMessageImpl reql = (HttpRequestMessageImpl)req;
      buff.append(reql.getServiceContext().getLocalAddr().getHostAddress());
      return true;
    }
  }

  /**
   * Inherits _b unchanged, so %B and %b both print '-' for zero bytes.
   */
  public static class B extends _b {

  }

  // Bytes sent, excluding HTTP headers
  // Prints '-' instead of 0 (also used for 'B')
  public static class _b extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      long bytes = 0;
      // A content length of -1 means it is not declared, so the caller's byte count is used
      // instead; for example -1 with numBytes 512 logs "512", while a declared length of 0 logs
      // "-".
      if (-1 != resp.getContentLength()) {
        bytes = resp.getContentLength();
      } else {
        bytes = numBytes;
      }
      if (bytes != 0) {
        buff.append(bytes);
      } else {
        buff.append(NONE);
      }
      return true;
    }
  }

  // '%{cookiename}C' - The contents of cookie cookiename in the request sent to the server
  public static class C extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      Cookie ck = null;
      // Without a {name} argument no lookup is made and '-' is logged.
      if (format.arg != null) {
        ck = req.getCookie(format.arg);
      }
      if (ck != null) {
        buff.append(ck.getValue());
      } else {
        buff.append(NONE);
      }
      return true;
    }

  }

  // The time taken to serve the request, in microseconds
  public static class D extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Start time comes from the request context...
      Long init = (Long)GlobalContext.zget("/request/starttime");
      // The start value is subtracted from System.nanoTime(), so it must be on the same nanoTime
      // scale; for example, 2,500,000 ns elapsed logs 2500, and the division truncates any
      // remainder.
      if (init != null) {

        // ...and the end time is now
        HttpRequestMessageImpl r = (HttpRequestMessageImpl)req;
        long now = System.nanoTime();
        long ns = (now - init);
        long microS = (ns / 1000);
        buff.append(microS);
      } else {
        buff.append(NONE);
      }
      return true;
    }

  }

  // Prints nothing
  public static class _f extends ApacheLoglet {

    /**
     * Appends nothing but still returns true, so later loglets in the chain still run.
     */
    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
      return true;
    }

  }

  //
  // Remote host
  //
  public static class _h extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
      // Appends the caller's remoteAddr as it is; StringBuilder writes a null as "null", not '-'.
      buff.append(remoteAddr);
      return true;
    }
  }

  //
  // Remote protocol
  //
  public static class H extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Appends the version string that the caller passes in, the same value %r uses.
      buff.append(reqVersion);
      return true;
    }
  }

  // '%{Foobar}i' - The contents of Foobar: header line(s) in the request sent to the server
  public static class _i extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      String hdr = null;
      // The header name comes from the {Foobar} argument; with no argument or no such header, '-'
      // is logged.
      if (format.arg != null) {
        hdr = req.getHeaderAsString(format.arg);
      }
      if (hdr != null) {
        buff.append(hdr);
      } else {
        buff.append(NONE);
      }
      return true;
    }
  }

  // '%l' - Remote logname (from identd, if supplied) - print '-'
  public static class _l extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // No ident lookup is made, so this field is always '-'.
      buff.append(NONE);
      return true;
    }
  }

  // '%m' - Request method
  public static class _m extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
      buff.append(req.getMethod());
      return true;
    }

  }

  // '%{Foobar}o' - The contents of Foobar: header line(s) in the response
  public static class _o extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      String hdr = null;
      if (format.arg != null) {
        // Same as _i, but reads the header from the response.
        hdr = resp.getHeaderAsString(format.arg);
      }
      if (hdr != null) {
        buff.append(hdr);
      } else {
        buff.append(NONE);
      }
      return true;
    }

  }

  // The port of the server serving the request
  public static class _p extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Same cast requirement as _a; appends the local port number.
      HttpRequestMessageImpl reql = (HttpRequestMessageImpl)req;
      buff.append(reql.getServiceContext().getLocalPort());
      return true;
    }
  }

  // The process ID, or with '{tid}' the thread name.
  public static class P extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // The check is case-insensitive: no argument or "pid" gives the cached process id, "tid"
      // gives the current thread's name, and any other argument gives '-'.
      if (format.arg == null || format.arg.equalsIgnoreCase("pid")) {
        buff.append(getPid());
      } else if (format.arg.equalsIgnoreCase("tid")) {
        buff.append(Thread.currentThread().getName());
      } else {
        buff.append(NONE);
      }
      return true;
    }
  }

  // '%q' - Query string, or '-' if there is none
  public static class _q extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      String q = req.getQueryString();
      // Only a null query string becomes '-'; an empty string is appended as empty.
      if (q != null) {
        buff.append(req.getQueryString());
      } else {
        buff.append(NONE);
      }
      return true;
    }

  }

  // '%r' - First line of request
  public static class _r extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Joins method, URI and version with single spaces, for example "GET /index.html HTTP/1.1".
      buff.append(req.getMethod());
      buff.append(BLANK);
      buff.append(req.getRequestURI());
      buff.append(BLANK);
      buff.append(reqVersion);
      return true;
    }
  }

  // '%s' - Status
  public static class _s extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Appends the numeric status code, for example 200 or 404.
      buff.append(resp.getStatusCodeAsInt());
      return true;
    }

  }

  // Current time (NCSA format)
  // With an argument, the time in milliseconds.
  public static class _t extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Any argument at all, such as %{ms}t, switches from the bracketed NCSA date to bracketed
      // epoch milliseconds.
      if (format.arg == null) {
        buff.append("[");
        buff.append(HttpDateFormat.getRef().getNCSATime());
        buff.append("]");
      } else {
        buff.append("[");
        buff.append(System.currentTimeMillis());
        buff.append("]");
      }

      return true;
    }
  }

  // Time taken to serve the request; not supported, prints '-'
  public static class T extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Always logs '-'; %D is the field that measures elapsed time.
      buff.append(NONE);
      return true;
    }
  }

  // '%u' - Remote user (from auth; may be bogus if return status (%s) is 401)
  public static class _u extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // The userid comes from the caller; null is logged as '-'.
      if (userid != null) {
        buff.append(userid);
      } else {
        buff.append(NONE);
      }
      return true;
    }
  }

  //
  // Requested URL
  //
  public static class U extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      // Appends the full request URL, unlike %r, which uses only the URI.
      buff.append(req.getRequestURL());
      return true;
    }
  }

  // '%v' - The canonical ServerName of the server serving the request.
  public static class _v extends ApacheLoglet {

    @Override
    public boolean log(StringBuilder buff, HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {

      buff.append(getServerName());
      return true;
    }
  }

  /**
   * Resolves the canonical host name once and caches it; if the local host cannot be resolved,
   * "localhost" is cached instead.
   */
  public static String getServerName() {
    if (serverName == null) {
      try {
        serverName = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
        serverName = "localhost";
      }
    }
    return serverName;
  }

}
