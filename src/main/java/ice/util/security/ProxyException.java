/*
 * Unchecked exception that wraps a checked Exception, which getTarget returns unchanged.
 */
package ice.util.security;

final public class ProxyException extends RuntimeException {

    private Exception target;
    final public Exception getTarget(){
        return target;
    }

    public ProxyException(Exception target){
        this.target = target;
    }
}
