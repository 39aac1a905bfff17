package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.lang.Writable;
import groovy.text.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

import zero.core.groovysupport.bindings.GroovySupportBinding;

public class GroovyTemplate implements Template {

	protected Class<Script> scriptClass;

	public GroovyTemplate(Class<Script> sc) {
		scriptClass = sc;
	}

	public Writable make() {
		return make(new HashMap());
	}
	
	public Writable make(final Map map) {
		return new Writable() {
			/**
			 * Write the template document with the set binding applied to the writer.
			 * 
			 * @see groovy.lang.Writable#writeTo(java.io.Writer)
			 */
			public Writer writeTo(Writer writer) throws IOException {
				if (map == null)
					throw new RuntimeException("Null variable map");
				// A fresh binding built from a copy on each write keeps writes made by the script
				// out of the caller's map, so the same Writable can be written more than once.
				Map newMap = new HashMap(map); // defensive copy
				Binding binding = new GroovySupportBinding(newMap, false);
				Script scriptObject = InvokerHelper.createScript(scriptClass,
						binding);
				PrintWriter out = new PrintWriter(writer);
				// "out" is set after the script is created, so template output goes to the
				// supplied writer; the flush is needed because PrintWriter buffers.
				scriptObject.setProperty("out", out);
				scriptObject.run();
				out.flush();
				// PrintWriter keeps I/O errors to itself; one is reported to the caller here.
				if (out.checkError())
					throw new IOException("Writing the template output failed");
				return writer;
			}
		};
	}

	public Class<Script> getScriptClass() {
		return scriptClass;
	}

}
