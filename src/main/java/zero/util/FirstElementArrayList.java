package zero.util;

import java.util.ArrayList;

/**
 * A list of string values (request parameters, header values). The global context reads a value of
 * this type without a value path as its first element, so a single-valued read gives a String.
 */
public class FirstElementArrayList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public FirstElementArrayList() {
        super();
    }

    /**
     * The capacity only presizes the backing array; the list starts empty.
     */
    public FirstElementArrayList(int initialCapacity) {
        super(initialCapacity);
    }
}
