/*
 * Base for format loglets: init keeps the parsed descriptor that each loglet's log method reads.
 */
package zero.core.cfadapter.accesslog;

import zero.core.cfadapter.AccessLogger;

abstract public class ApacheLoglet implements AccessLogger {

  protected FormatDescriptor format;

  @Override
  public void init(Object format) {
    this.format = (FormatDescriptor)format;
  }

}
