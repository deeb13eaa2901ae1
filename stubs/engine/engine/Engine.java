package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's native engine, which is not rebuilt: the shadows beside it serve the
 * Java layer's native methods through it. Each call is logged in order with its arguments and
 * printed; a method that returns a value answers what its driver set for it, else the type's
 * default.
 */
public final class Engine {

    /** Every native call in order, as "name(arg, arg)". */
    public static final List<String> calls = new ArrayList<String>();

    /** The arguments of each method's last call, by name. */
    public static final Map<String, Object[]> lastArgs = new HashMap<String, Object[]>();

    /** Answers by "name(arg, arg)", else by name. */
    public static final Map<String, Object> answers = new HashMap<String, Object>();

    public static void reset() {
        calls.clear();
        lastArgs.clear();
        answers.clear();
    }

    static void call(String aName, Object... aArgs) {
        answer(aName, null, aArgs);
    }

    @SuppressWarnings("unchecked")
    static <T> T answer(String aName, T aDefault, Object... aArgs) {
        String args = Arrays.deepToString(aArgs);
        String line = aName + "(" + args.substring(1, args.length() - 1) + ")";
        calls.add(line);
        lastArgs.put(aName, aArgs);
        System.out.println("engine: " + line);
        return (T) answers.getOrDefault(line, answers.getOrDefault(aName, aDefault));
    }
}
