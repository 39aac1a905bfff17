package zero.json.converters;

/**
 * Turns an object into a value the JSON Serializer writes directly, and back.
 */
public interface Converter {
    /**
     * The result is written in place of obj, at obj's reference path.
     */
    Object toJson(Object obj);

    Object toObject(Object json);
}
