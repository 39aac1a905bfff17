/*
 * Callback onRequest uses to commit the response between the log and requestEnd events.
 */
package zero.core.handlers;

public interface IResponseCommitter {
  public void commit();
}
