package ice.util.jdk12;

import ice.util.security.BoxedCode;

import java.security.PrivilegedAction;

/**
 * An object of this class converts a Boxed code block to a PrivilegedAction
 */
final class SecurityKit_jdk12$BoxedToAction implements PrivilegedAction {

    final BoxedCode boxedCode;

    SecurityKit_jdk12$BoxedToAction(BoxedCode boxedCode) {
        this.boxedCode = boxedCode;
    }

    /**
     * Runs inside AccessController.doPrivileged. The boxed code's result is passed back unchanged.
     */
    public Object run() {
        return boxedCode.run();
    }
}
