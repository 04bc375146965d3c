package ice.net;

/**
 * A message digest, loaded by name so that a JVM without one still runs;
 * toString() gives the last digest in hex between '<' and '>'.
 */
interface MyDigest {
    /**
     * Throwable lets a missing class or algorithm surface as any failure.
     */
    MyDigest getInstance(String algorithm) throws Throwable;

    void update(byte[] input);

    byte[] digest();
}
