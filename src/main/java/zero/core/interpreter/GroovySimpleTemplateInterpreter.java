/*
 * Renders the Groovy template file named by the handler info and writes its output to the
 * request's PrintWriter, then flushes it; a write failure is logged at FINE and rethrown
 * unchecked.
 */
package zero.core.interpreter;

import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;

public class GroovySimpleTemplateInterpreter implements Interpreter {
  private static final String CLASS_NAME = GroovySimpleTemplateInterpreter.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException {
    File templateFile = new File(handlerInfo.handler);
    Writable content = GroovySupport.invokeTemplate(templateFile);
    PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
    try {
      content.writeTo(writer).flush();
    } catch (IOException e) {
      if (logger.isLoggable(Level.FINE)) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "invoke", "WRITE_ERROR", e.getMessage(), e);
      }
      // Rethrown unchecked because invoke declares only FileNotFoundException.
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public String toString() {
    return getClass().getName();
  }
  
  @Override
  public boolean equals(Object o) {
    // Every instance counts as equal because the class holds no state; hashCode returns a constant
    // to stay consistent with this.
    return o instanceof GroovySimpleTemplateInterpreter;
  }
  
  @Override
  public int hashCode() {
    return Interpreter.class.hashCode();
  }
}
