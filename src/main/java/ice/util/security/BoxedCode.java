package ice.util.security;

/**
 * A piece of code that the security kits run with or without privileges.
 * Checked failures are wrapped by the code itself.
 */
public interface BoxedCode {
    /**
     * Declares no checked exceptions; the code wraps its own failures.
     */
    Object run();
}
