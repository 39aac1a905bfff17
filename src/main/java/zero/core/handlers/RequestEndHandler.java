package zero.core.handlers;

/**
 * The requestEnd event runs the inherited run().
 */
public class RequestEndHandler extends RunnableHandler {
  /**
   * The "pkg.Class.class" form that EventDispatcher loads as a Java handler.
   */
  public static final String HANDLER = RequestEndHandler.class.getCanonicalName() + ".class";
  public void onRequestEnd() {
    run();
  }
}
