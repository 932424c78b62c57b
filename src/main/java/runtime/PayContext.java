package runtime;

/**
 * The context a pay call runs in, handed to the logging and storage helpers. One shared context.
 */
public class PayContext {
    /**
     * Created eagerly and public; getCurrent returns whatever this field holds at the time.
     */
    public static PayContext current = new PayContext();

    public static PayContext getCurrent() {
        return current;
    }
}
