/*
 * Empty marker class; isTrusted treats its stack frame like a custom-loaded one.
 */
package ice.util.jdk11;

class SecurityManager_jdk11$UntrustedProxy {}
