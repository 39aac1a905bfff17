/*
 * Handler whose onStart and onStop callbacks both just call the inherited run method.
 */
package zero.core.handlers;

public class StartStopHandler extends RunnableHandler {
  public static final String HANDLER = StartStopHandler.class.getCanonicalName() + ".class";
  public void onStart() {
    run();
  }
  public void onStop() {
    run();
  }
}
