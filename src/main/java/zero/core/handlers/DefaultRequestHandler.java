/*
 * Drives one HTTP request through a fixed sequence of framework events, using the global context
 * key /request/status as the shared signal for skipping work. The setup events run only while that
 * key is absent, and invoke sets it to 200 before firing the event named by the request method.
 * Checked lookup failures from that method event become 404 or 405 error pages, and any other
 * throwable becomes a 500. In every case the log event fires, then the response is committed, then
 * requestEnd fires.
 */
package zero.core.handlers;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;
import zero.util.MapFactory;

/**
 * Defines the default request handler that fires the various events.
 * 
 * <p>onRequest fires the following events:<br>
 * 
 * <br><ol>
 *   <li>requestBegin    event -- skipped if status is set
 *   <li>secure          event -- skipped if status is set
 *   <li>preInvoke       event -- skipped if status is set
 *   <li>get/put/etc     event -- depending on HTTP method
 *   <li>postInvoke      event -- fired even if an earlier event failed
 *   <li>log             event -- the request is finished processing
 *   <li>requestEnd      event -- the response has been committed
 * </ol>
 */
public class DefaultRequestHandler {
  private static final String CLASS_NAME = DefaultRequestHandler.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");

  /**
   * The nested finally around commit makes requestEnd fire even when commit throws; that throwable
   * then leaves onRequest, and the closing context dump is skipped.
   */
  public void onRequest(IResponseCommitter responseCommitter) {
    logGCContents(Level.FINER, "Before processing request");
    try {
      // A status already present means setup failed before this handler ran, so no events fire and
      // that status is sent as the error page.
      Integer status = (Integer) GlobalContext.zget("/request/status");
      if (status == null) {
        requestBegin();
        secure();
        try {
          preInvoke();
          invoke();
        } finally {
          // Runs whether preInvoke or invoke completed or threw, but not when requestBegin or
          // secure throws, since those calls sit outside this inner try.
          postInvoke();
        }
      } else {
        ErrorPage.send(status, null, "Error during request setup");
      }
    } catch (FileNotFoundException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "FILE_NOT_FOUND", 
                    new Object[]{GlobalContext.zget("/request/uri"), e.getMessage()}, e);
      ErrorPage.send(404, null, "Resource Not Found", e);
    } catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "METHOD_NOT_FOUND", 
                    new Object[]{GlobalContext.zget("/request/uri"), e.getMessage()}, e);
      ErrorPage.send(405, null, "Method Not Found", e);
    } catch (Throwable e) {
      // With the test config flag on and the request carrying the exception-id header, the
      // throwable is posted under TEST_EXCEPTIONS_KEY, keyed by the header value, where a test can
      // fetch it.
      if (GlobalContext.zget(TEST_ENABLE_KEY, false)) {
        String id = (String) GlobalContext.zget("/request/headers/in/" + TEST_EXCEPTION_ID_HEADER);
        if (id != null) GlobalContext.zpost(TEST_EXCEPTIONS_KEY, MapFactory.create(id, e));
      }
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "REQUEST_ERROR", 
                    new Object[]{GlobalContext.zget("/request/uri"), e.getMessage()}, e);
      ErrorPage.send(500, null, "Error", e);
    } finally {
      log();
      try {
        responseCommitter.commit();
      } finally {
        requestEnd();
      }
    }
    logGCContents(Level.FINER, "After processing request");
  }

  private void requestBegin() {
    // Invoke a handler that will skip processing if status has been set
    if (!GlobalContext.zcontains("/request/status")) {
      try {
        logGCContents(Level.FINEST, "Before firing requestBegin event");
        EventEngine.fire("requestBegin", null, skipWhenStatusSetDispatcher);
      } catch (FileNotFoundException e) {
        // Wrapping sends a checked failure here, and likewise in secure and preInvoke, to
        // onRequest's Throwable branch, so it yields 500 rather than 404 or 405.
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void secure() {
    // Skip processing if status has been set
    if (!GlobalContext.zcontains("/request/status")) {
      try {
        logGCContents(Level.FINEST, "Before firing secure event");
        EventEngine.fire("secure", null, OneOrNoneDispatcher.INSTANCE);
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void preInvoke() {
    // Invoke a handler that will skip processing if status has been set
    if (!GlobalContext.zcontains("/request/status")) {
      try {
        logGCContents(Level.FINEST, "Before firing preInvoke event");
        EventEngine.fire("preInvoke", null, skipWhenStatusSetDispatcher);
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void invoke() throws FileNotFoundException, NoSuchMethodException {
    // Skip processing if status has been set
    if (!GlobalContext.zcontains("/request/status")) {
      String method = (String) GlobalContext.zget("/request/method");
      // Set before firing so that handlers start from a success default they may overwrite; the
      // key's presence also marks the request as handled for any later status check.
      GlobalContext.zput("/request/status", 200);
      logGCContents(Level.FINEST, "Before firing " + method + " event");
      // Unlike the other firing steps, this one lets checked exceptions propagate to onRequest,
      // where they select the 404 and 405 pages.
      EventEngine.fire(method, null, OneDispatcher.INSTANCE);
    }
  }

  private void postInvoke() {
    try {
      logGCContents(Level.FINEST, "Before firing postInvoke event");
      EventEngine.fire("postInvoke", null, IgnoreExceptionsDispatcher.INSTANCE);
    } catch (FileNotFoundException e) {
      // Logged rather than rethrown because postInvoke runs in a finally block, where a new
      // exception would replace the one thrown by invoke.
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
    } catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
    }
  }

  private void log() {
    try {
      logGCContents(Level.FINEST, "Before firing log event");
      // Invoke with a dispatcher that ignores handler exceptions
      EventEngine.fire("log", null, IgnoreExceptionsDispatcher.INSTANCE);
    } catch (FileNotFoundException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
    } catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
    }
  }

  private void requestEnd() {
    try {
      logGCContents(Level.FINEST, "Before firing requestEnd event");
      // Invoke with a dispatcher that ignores handler exceptions
      EventEngine.fire("requestEnd", null, IgnoreExceptionsDispatcher.INSTANCE);
    } catch (FileNotFoundException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
    } catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
    }
  }
  
  /**
   * Dumps the whole global context tree only when the level is enabled, so zdump costs nothing at
   * normal log levels; if the dump fails, the failure is recorded with throwing and the
   * placeholder text is logged in its place.
   */
  private void logGCContents(Level logLevel, String header) {
    if (logger.isLoggable(logLevel)) {
      String zdump = "__EXCEPTION_IN_ZDUMP__";
      try {
        zdump = GlobalContext.zdump("/");
      } catch (Throwable t) {
        logger.throwing(CLASS_NAME, "logGCContents", t);
      }
      LogHelper.log(logger, logLevel, CLASS_NAME, "logGCContents", header + "\n" + zdump);
    }
  }

  /**
   * The check happens per handler, not per event: once a handler sets /request/status, each
   * remaining handler of that event returns false without running.
   */
  private static EventDispatcher skipWhenStatusSetDispatcher = new EventDispatcher() {
    @Override
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
      if (GlobalContext.zcontains("/request/status")) {
        return false;
      }
      return super.invoke(handlerInfo);
    }
  };


  /**
   * Config key, context key and header name used by the test-only exception capture in onRequest's
   * Throwable branch.
   */
  public static final String TEST_ENABLE_KEY     = "/config/test/saveUncaughtErrors";
  public static final String TEST_EXCEPTIONS_KEY = "/tmp/test/uncaughtErrors";
  public static final String TEST_EXCEPTION_ID_HEADER = "X-ZERO-EXCEPTION-ID";
}
