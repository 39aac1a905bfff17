/*
 * Serves the ops-manager REST endpoints for the running application, and offers static client
 * helpers that call those same endpoints on another instance. The request handlers read the path,
 * query parameter and body from GlobalContext. They dispatch to OpsManager according to whether
 * the path names all peers, the running application (_self) or one named peer. They then write the
 * HTTP status back into GlobalContext, plus a JSON view for GET. The client helpers resolve the
 * _self URI against a base URL and add HTTPS settings when the scheme calls for it. They attach a
 * local token under the securedToken header and delete that token in a finally block once the call
 * ends.
 */
package zero.management;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.security.token.LocalTokenUtils;
import zero.core.views.ViewEngine;
import zero.json.Json;

public class OpsManagerHandler {
  private static final String CLASS_NAME = OpsManagerHandler.class.getName();
  private static final Logger _logger = Logger.getLogger(CLASS_NAME,
      "zero.management.rest.resources.messages");
  
  /**
   * Key in the JSON body that onPOST reads to choose between start and recycle.
   */
  public static final String ACTION_OPERATION_KEY = "operation";
  public static final String ACTION_START = "start";
  public static final String ACTION_STOP = "stop";
  public static final String ACTION_RECYCLE = "recycle";
  public static final String ACTION_STATUS = "status";
  public static final String ACTION_STATS = "stats";
  public static final String ACTION_INFO = "info";

  public static final String HTTP_METHOD_GET = "GET";
  public static final String HTTP_METHOD_POST = "POST";
  public static final String HTTP_METHOD_PUT = "PUT";
  public static final String HTTP_METHOD_DELETE = "DELETE";

  public static final String APPLICATION_URI = "/opsmanager/application";
  public static final String APPLICATION_URI_SLASH = "/opsmanager/application/";
  /**
   * Name of the GET query parameter; its value selects status (also the default when absent),
   * stats or info.
   */
  public static final String ACTION_QUERY_PARAMETER = "q";

  public static final String SELF_APPLICATION = "_self";
  public static final String SELF_APPLICATION_URI = APPLICATION_URI_SLASH + SELF_APPLICATION;
  /**
   * The leading slash is dropped so java.net.URL resolves this against the base URL's path. With a
   * base path of /app/ the result is /app/opsmanager/application/_self. A base path of /app,
   * without a trailing slash, loses its last segment and yields /opsmanager/application/_self.
   */
  public static final String RELATIVE_SELF_APPLICATION_URI = SELF_APPLICATION_URI.substring(1);

  /**
   * Value the client helpers hand to Connection as httpsConfig when their resolved URL uses https.
   */
  public static final String MANAGEMENT_CONN_API_SSL_CONFIG = "managementConfig";

  /**
   * Matches exactly /opsmanager/application, with or without a trailing slash, ignoring case; the
   * length comparison rejects other paths before the string compare.
   */
  protected boolean isRequestForAllApps(String path) {
    boolean isRequest = false;
    if((path.length() ==  APPLICATION_URI.length() &&
      path.equalsIgnoreCase(APPLICATION_URI)) ||
      (path.length() == APPLICATION_URI_SLASH.length() && path.equalsIgnoreCase(APPLICATION_URI_SLASH))){

       isRequest = true;
    }
    return isRequest;
  }

  /**
   * Case-insensitive exact match on /opsmanager/application/_self, so a longer path such as
   * .../_self/x falls through to the named-application branch.
   */
  protected boolean isRequestForSelf(String path) {
    boolean isRequest = false;
    if(path.length() == SELF_APPLICATION_URI.length() &&
        path.equalsIgnoreCase(SELF_APPLICATION_URI)){
      isRequest = true;
    }
    return isRequest;
  }

  public void onGET() throws IOException {
    try {
      String path = (String) GlobalContext.zget("/request/path");
      Map<String, Object> jo = null;
      // Defaults to null when the parameter is missing, and every branch below treats null the
      // same as status.
      String q = (String) GlobalContext.zget("/request/params/" + ACTION_QUERY_PARAMETER, null);
      if(isRequestForAllApps(path)){
        if((q != null && q.equalsIgnoreCase(ACTION_STATUS)) || q == null){
          jo = OpsManager.getAllStatus();
        }else if(q != null && q.equalsIgnoreCase(ACTION_STATS)){
          jo = OpsManager.getAllStats();
        }else if(q != null && q.equalsIgnoreCase(ACTION_INFO)){
          jo = OpsManager.getAllInfo();
        }else{
          // An unknown q on the all-apps path sets 404 but leaves jo null, so an empty JSON object
          // is still rendered alongside that status.
          GlobalContext.zput("/request/status", 404);
        }
      }else if(isRequestForSelf(path)){
        if((q != null && q.equalsIgnoreCase(ACTION_STATUS)) || q == null){
          jo = OpsManager.getSelfStatus();
        }else if(q != null && q.equalsIgnoreCase(ACTION_STATS)){
          jo = OpsManager.getSelfStats();
        }else if(q != null && q.equalsIgnoreCase(ACTION_INFO)){
          // An unknown q for self or for a named application sets no status and renders an empty
          // object.
          jo = OpsManager.getSelfInfo();
        }
      }else{
        // Everything after the /opsmanager/application/ prefix is taken as the application name,
        // so /opsmanager/application/blog gives blog. The path is expected to start with that
        // prefix.
        String appName = path.substring(APPLICATION_URI_SLASH.length());
        if((q != null && q.equalsIgnoreCase(ACTION_STATUS)) || q == null){
          jo = OpsManager.getStatus(appName);
        }else if(q != null && q.equalsIgnoreCase(ACTION_STATS)){
          jo = OpsManager.getStats(appName);
        }else if(q != null && q.equalsIgnoreCase(ACTION_INFO)){
          jo = OpsManager.getInfo(appName);
        }        
      }
      // Ensures the JSON view always has an output object to render.
      if(jo == null){
        jo = new HashMap<>();  //Adding blank object
      }
      GlobalContext.zput("/request/view", "JSON");
      GlobalContext.zput("/request/json/output", jo);
      ViewEngine.render();
    } catch (ManagementException ex) {
      // A ManagementException for an unknown or unmanaged application skips rendering entirely and
      // only sets 404.
      GlobalContext.zput("/request/status", 404);
    }
  }

  public void onDELETE() throws IOException {
    String path = (String) GlobalContext.zget("/request/path");
    // Starts at 404 and is raised to 204 only after a stop call returns, so an exception leaves
    // 404 in place.
    int status = 404;
    try {
      if (isRequestForAllApps(path)) {
        OpsManager.stopAll();
        status = 204;
      }else if(isRequestForSelf(path)){
        // This is the branch reached by the DELETE that stopApplication sends to the _self URI,
        // which expects 204 back.
        OpsManager.stopSelf();
        status = 204;
      } else {
        OpsManager.stop(path.substring(APPLICATION_URI_SLASH.length()));
        status = 204;
      }
      
    } catch (ManagementException ex) {
      //status will already be set to 404
    }
    GlobalContext.zput("/request/status", status);

  }

  public void onPOST() throws IOException {
    String path = (String) GlobalContext.zget("/request/path");
    int status = 404;
    // The body is decoded as JSON; a null result leaves operation null, which matches neither
    // action, so the reply stays 404.
    InputStream is = (InputStream) GlobalContext.zget("/request/input");
    @SuppressWarnings("unchecked")
    Map<String,Object> jo = (Map<String,Object>)Json.decode(is);
    String operation = null;
    if(jo != null){
      operation = (String) jo.get(ACTION_OPERATION_KEY);
    }
    try {
      // Operation names compare case-sensitively, unlike the GET query values.
      if (ACTION_START.equals(operation)) {
        if (isRequestForAllApps(path)) {
          OpsManager.startAll();
          status = 204;
        }else if(isRequestForSelf(path)){
          //There is no start for self.  We will already be running
        }else {
          OpsManager.start(path.substring(APPLICATION_URI_SLASH.length()));
          status = 204;
        }

      } else if (ACTION_RECYCLE.equals(operation)) {
          if (isRequestForAllApps(path)) {
            OpsManager.recycleAll();
            status = 204;
          } else if (isRequestForSelf(path)) {
            // This is the branch reached when restartApplication POSTs operation recycle to _self.
            OpsManager.recycleSelf();
            status = 204;
          } else {
            OpsManager.recycle(path.substring(APPLICATION_URI_SLASH.length()));
            status = 204;
          }
        }

      } catch (ManagementException ex) {
      //status will already be set to 404
    }
    // Written after the try, so the 404 default also covers an unknown operation and a start
    // request on _self.
    GlobalContext.zput("/request/status", status);
  }

  /**
   * Requests _self?q=stats from the target instance, whose onGET answers with getSelfStats output.
   * Any reply other than 200 becomes an IOException.
   */
  public static Map<String,Object> getApplicationStats(URL baseApplicationUrl, String appHome) throws IOException, ConnectionException{
    // Declared outside the try so the finally block can delete the token. It stays null if a step
    // before token creation throws, and then no deletion is attempted.
    String tokenName = null;

    try {
      Map<String,Object> result = null;
      //First get the stats
      URL statsUrl = new URL(baseApplicationUrl, new StringBuilder(RELATIVE_SELF_APPLICATION_URI).append('?').append(ACTION_QUERY_PARAMETER).append('=').append(ACTION_STATS).toString());
      // The scheme of the resolved URL decides whether the HTTPS protocol configuration is added.
      String urlStr = statsUrl.toString();
      Connection connection = new Connection(urlStr, Connection.Operation.GET);
      //set the protocol security
      if(urlStr.startsWith("https")){
        //Add the 's' ssl configuration
        Map<String,Object> parms = new HashMap<>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }
      //Now set local token security
      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);

      //execute retrieval and validation
      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      String body = response.getResponseBodyAsString();

      if(!responseCode.equals("200")){
        throw new IOException("Stats could not be retrieved:  ReponseCode ="+responseCode);
      }
      result = (Map<String,Object>) Json.decode(body);

      return result;
    }finally {
      // Runs on success and on every exception, so each token lasts for a single request only.
      if(tokenName != null){
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
    }
  }

  /**
   * Sends DELETE to the _self URI, which the target's onDELETE turns into stopSelf; only 204
   * counts as success.
   */
  public static void stopApplication(URL baseApplicationUrl, String appHome) throws IOException, ConnectionException{
    String tokenName = null;

    try {
      //Request stop
      URL stopUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);
      String urlStr = stopUrl.toString();
      Connection connection = new Connection(urlStr, Connection.Operation.DELETE);

      //set the protocol to ssl
      if(urlStr.startsWith("https")){
        //Add the 's' ssl configuration
        Map<String,Object> parms = new HashMap<>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }

      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);

      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      response.getResponseBodyAsString();

      if(!responseCode.equals("204")){
        throw new IOException("Stop URL could not be reached:  ReponseCode ="+responseCode);
      }
    }finally {
      if(tokenName != null){
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
    }


  }
  /**
   * GETs _self with gc=all and returns the decoded JSON map. A non-200 reply throws IOException,
   * and the finally block still removes the token.
   */
  public static Map<String,Object> getGlobalContext(URL baseApplicationUrl, String appHome) throws IOException, ConnectionException{
    Map<String,Object> jo = null;
    String tokenName = null;

    try {
      //Request Global Context
      URL gcURL = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI+"?gc=all");
      String urlStr = gcURL.toString();
      Connection connection = new Connection(urlStr, Connection.Operation.GET);

      //set the protocol to ssl
      if(urlStr.startsWith("https")){
        //Add the 's' ssl configuration
        Map<String,Object> parms = new HashMap<>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }

      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);


      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      String body = response.getResponseBodyAsString();

      if(!responseCode.equals("200")){
        throw new IOException("getGlobalContext URL could not be reached:  ReponseCode ="+responseCode);
      }
      jo = (Map<String,Object>) Json.decode(body);
    }finally {
      if(tokenName != null){
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
    }
    return jo;
  }
  /**
   * POSTs the JSON body with operation set to recycle to the _self URI, which the target's onPOST
   * maps to recycleSelf; success is a 204.
   */
  public static void restartApplication(URL baseApplicationUrl, String appHome) throws IOException, ConnectionException{
    String tokenName = null;

    try {
      //Request restart
      URL restartUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);
      String urlStr = restartUrl.toString();
      Connection connection = new Connection(urlStr, Connection.Operation.POST);
      if(urlStr.startsWith("https")){
        //Add the 's' ssl configuration
        Map<String,Object> parms = new HashMap<>();
        parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
        connection.setProtocolConfiguration("https", parms);
      }
      // Marks the request body as JSON for the receiving onPOST, which decodes it with
      // Json.decode.
      connection.addRequestHeader("Content-Type", "application/json");

      tokenName = LocalTokenUtils.createToken(appHome);
      connection.addRequestHeader("securedToken", tokenName);

      Map<String,Object> jo = new HashMap<>();
      jo.put("operation", "recycle");
      connection.setRequestBody(Json.encode(jo));

      Connection.Response response = connection.getResponse();
      String responseCode = response.getResponseStatus();
      response.getResponseBodyAsString();

      if (!responseCode.equals("204")){
        throw new IOException("Restart URL could not be reached:  ReponseCode ="+responseCode);
      }
    }catch(IllegalArgumentException e){
      // The reflection and introspection checked exceptions that calls in this block can raise are
      // rethrown wrapped in RuntimeException. This keeps the declared throws to IOException and
      // ConnectionException.
      throw new RuntimeException(e);
    }catch(IllegalAccessException e){
      throw new RuntimeException(e);
    }catch(IntrospectionException e){
      throw new RuntimeException(e);
    }catch(InvocationTargetException e){
      throw new RuntimeException(e);
    }finally {
      if(tokenName != null){
        LocalTokenUtils.deleteToken(appHome, tokenName);
      }
    }

  }
 }
