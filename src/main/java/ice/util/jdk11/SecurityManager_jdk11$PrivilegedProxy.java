/*
 * Empty marker class whose depth on the call stack isTrusted compares.
 */
package ice.util.jdk11;

class SecurityManager_jdk11$PrivilegedProxy {}
