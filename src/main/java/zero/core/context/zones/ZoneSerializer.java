/*
 * Converts zone values to bytes with Java serialization and back, using an input stream that falls
 * back to the thread's context class loader when a class cannot be found. getType gives "ser",
 * which PersistentZoneHandler uses as the file suffix of stored values. A value that is not
 * Serializable makes serialize throw IllegalArgumentException.
 */
package zero.core.context.zones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Turns zone values into bytes and back with Java serialization; the type is the file suffix of
 * the stored values.
 */
public class ZoneSerializer {

    public String getType() {
        return "ser";
    }

    public byte[] serialize(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffered block data into bytes; taking the array
            // before close could give incomplete data.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to serialize " + value, e);
        }
    }

    public Object deserialize(byte[] data) {
        try {
            ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read a stored zone value", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to read a stored zone value", e);
        }
    }

    /** Finds classes through the thread's context class loader too (classes of scripts). */
    private static class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // The default lookup is tried first; the context class loader is used only after
                // it fails, and the original exception is rethrown when the thread has no such
                // loader.
                return super.resolveClass(desc);
            } catch (ClassNotFoundException e) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    throw e;
                }
                // false skips static initialization, since reading an object only needs the class
                // to be loaded.
                return Class.forName(desc.getName(), false, loader);
            }
        }
    }
}
