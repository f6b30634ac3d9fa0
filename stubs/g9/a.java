package g9;

/**
 * Stand-in (the bundled permission helper's result): one asked permission.
 */
public class a {
    /** granted */
    public final boolean b;
    /** refused, but Android would ask again */
    public final boolean c;

    public a(boolean b, boolean c) {
        this.b = b;
        this.c = c;
    }
}
