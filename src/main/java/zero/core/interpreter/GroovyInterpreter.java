package zero.core.interpreter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;

/**
 * Runs a Groovy script handler: its on&lt;Event&gt;() method (GET gives onGET, list gives onList),
 * else the script body. A script that has another method of the group but not this one gives
 * NoSuchMethodException (405 for a request).
 */
public class GroovyInterpreter implements Interpreter {

    /**
     * A script that defines any of these but not the one for the current event is taken to lack
     * the method.
     */
    private static final List<String> METHOD_GROUP = Arrays.asList(
            "onGET", "onPOST", "onPUT", "onDELETE", "onHEAD", "onOPTIONS", "onTRACE", "onPATCH",
            "onList", "onRetrieve", "onCreate", "onUpdate", "onDelete",
            "onPostMember", "onPutCollection", "onDeleteCollection");

    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String event = EventEngine.getCurrentEvent();
        // "GET" gives onGET and "list" gives onList.
        String methodName = "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
        GroovySupport.invokeMethodThenScript(new File(handlerInfo.handler), methodName, METHOD_GROUP, null);
    }

    @Override
    public String toString() {
        // The class name, shown in HandlerInfo.toString.
        return getClass().getName();
    }
}
