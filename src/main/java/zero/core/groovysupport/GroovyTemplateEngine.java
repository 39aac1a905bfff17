package zero.core.groovysupport;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;
import groovy.text.TemplateEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

import zero.util.UTF8FileReader;

/**
 * GroovyTemplateEngine processes template text which uses groovy's markup (<%= %>) syntax and returns a template 
 * object which can then be bound to a Writer.  The template is compiled to a Groovy script which then can be executed.
 */
public class GroovyTemplateEngine extends TemplateEngine {
	private static final String expPrefix = "${";
	private static final String expSuffix = "}";
	private static final String textPrefix = "\nout.print(\"\"\"";
	private static final String textSuffix = "\"\"\")\n";
	private static final String CLASS_NAME = GroovyTemplateEngine.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private GroovyClassLoader groovyLoader;

	public GroovyTemplateEngine(GroovyClassLoader loader) {
		groovyLoader = loader;
	}

	/*
	 * (non-Javadoc)
	 * @see groovy.text.TemplateEngine#createTemplate(java.io.File)
	 */
	@Override
	public GroovyTemplate createTemplate(File file)
			throws CompilationFailedException, FileNotFoundException,
			ClassNotFoundException, IOException {
		// The reader is always closed, even when parsing or compiling throws.
		Reader reader = new UTF8FileReader(file);
		try {
			return createTemplate(reader, file);
		} finally {
			reader.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see groovy.text.TemplateEngine#createTemplate(java.io.Reader)
	 */
	@Override
	public GroovyTemplate createTemplate(Reader reader)
			throws CompilationFailedException, ClassNotFoundException,
			IOException {
		// A template needs a source file for its script name, so only the Reader-and-File overload
		// is supported.
		throw new UnsupportedOperationException();
	}

	/**
	 * Create a Template object from the given reader.
	 * @param reader Stream that contains the template
	 * @param file source of the template
	 * @return Template object produced
	 * @throws CompilationFailedException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public GroovyTemplate createTemplate(Reader reader, File file)
			throws CompilationFailedException, ClassNotFoundException,
			IOException {
		String script = parse(reader);
		// The absolute path is given as the script's file name, so compile errors point at the
		// template file.
		Class<Script> parseClass =
			groovyLoader
				.parseClass(script, file.getAbsolutePath());
		return new GroovyTemplate(parseClass);
	}

	/**
	 * Parses the text.
	 * 
	 * @param r
	 *            The reader to parse.
	 * @return script with the same inputs and outputs as the template.
	 */
	protected String parse(Reader r) throws IOException {
		int c;
		StringBuilder gsp = new StringBuilder();
		// Every generated script opens inside a triple-quoted out.print, so plain template text is
		// emitted as a GString and any ${...} in it is still evaluated.
		beginText(gsp);
		while ((c = r.read()) != -1) {
			if (c == 60) { // <
				gsp.append((char) c);
				c = r.read();
				if (c == 37) { // %
					gsp.append((char) c);
					c = r.read();
					if (c == 61) { // =
						// "<%=" becomes a ${...} expression inside the current string, so no print
						// call is closed or opened.
						groovyExp(r, gsp);
					} else {
						// The character read after "<%" is the first character of the code section
						// and is passed on so it is not lost.
						groovySection(r, gsp, c);
					}
				} else {
					// A '<' not followed by '%' is kept as text; if the stream ended here, c is -1
					// and nothing more is appended.
					if (c != -1) gsp.append((char) c);
				}
			} else { // Not <
				if (c == 34) { // "
					// A lone double quote is escaped so it cannot close the triple-quoted string
					// early; backslashes and other characters pass through unchanged.
					gsp.append('\\');
				}
				gsp.append((char) c);
			}
		}
		endText(gsp);
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "parse", "Generated groovy file {0}", gsp.toString());
		}
		return gsp.toString();
	}

	/**
	 * Removes the last i characters, used to take back the "<%" or "%" already copied when the
	 * delimiter is recognised.
	 */
	private void resetBuilder(StringBuilder builder, int i) {
		builder.delete(builder.length() - i, builder.length());
	}

	private void beginText(StringBuilder builder) {
		builder.append(textPrefix);
	}

	private void endText(StringBuilder builder) {
		builder.append(textSuffix);
	}

	private void groovySection(Reader reader, StringBuilder builder, int lastChar) throws IOException {
		int c;
		// Drops the "<%" just copied, then closes the print so the section's code stands as plain
		// Groovy statements.
		resetBuilder(builder, 2);
		endText(builder);
		builder.append((char) lastChar);
		while ((c = reader.read()) != -1) {
			if (c == 37) { // %
				builder.append((char) c);
				c = reader.read();
				// Only "%>" ends the section; a '%' followed by anything else is kept along with
				// that next character.
				if (c == 62) { // >
					resetBuilder(builder, 1);
					break;
				}
			}
			builder.append((char) c);
		}
		// Reopens the print after the section; if the input ends without "%>", the rest of the
		// template is treated as code.
		beginText(builder);
	}

	private void groovyExp(Reader reader, StringBuilder builder) throws IOException {
		int c;
		// Replaces "<%" with "${", so for "<%= x %>" the output is "${ x }".
		resetBuilder(builder, 2);
		builder.append(expPrefix);
		while ((c = reader.read()) != -1) {
			if (c == 37) { // %
				builder.append((char) c);
				c = reader.read();
				if (c == 62) { // >
					resetBuilder(builder, 1);
					builder.append(expSuffix);
					// If the input ends before "%>", no closing brace is written and the generated
					// script will not compile.
					return;
				}
			}
			builder.append((char) c);
		}
	}
}
