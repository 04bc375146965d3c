/*
 * Loads classes and resources from a base URL (the first URL given) and, when more URLs are given,
 * from the jar named by the second, read through JarCache_jdk11. The constructor asks the cache to
 * load every URL after the first. loadClass tries classes already defined here, then the system
 * loader, then defines one from bytes fetched by getResourceAsByteArray. Resource lookups try
 * system resources first, then the jar entry, then the name resolved against the base URL.
 */
package ice.util.jdk11;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class URLClassLoader_jdk11 extends ClassLoader {
    private final URL[] urls;
    private final URL baseUrl;

    URLClassLoader_jdk11(final URL[] urls) {
        this.urls = urls;
        // urls[0] is the base, so an empty array throws at construction.
        this.baseUrl = urls[0];
        for (int i = 1; i < urls.length; i++) {
            JarCache_jdk11.getInstance().load(urls[i]);
        }
    }

    public synchronized Class loadClass(final String name,
        final boolean resolve) throws ClassNotFoundException {
        Class clazz = findLoadedClass(name);
        if (clazz == null) {
            // see if system class
            try {
                // System classes are returned before this loader reads any bytes, so it never
                // defines its own copy of one; resolve is not applied on this path.
                return findSystemClass(name);
            } catch (ClassNotFoundException e) {
                // we will handle this below
            }
            try {
                // For example "a.b.C" becomes "a/b/C.class".
                byte[] byteCode = getResourceAsByteArray(name.replace('.', '/') + ".class");
                if (byteCode != null) {
                    clazz = defineClass(name, byteCode, 0, byteCode.length);
                }
            } catch (final Exception e) {
                // Exceptions from fetching or defining are printed, and the null clazz then leads
                // to the ClassNotFoundException below.
                e.printStackTrace();
            }
        }
        if (clazz == null) {
            throw new ClassNotFoundException("Class <" + name + "> not found anywhere");
        }
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }


    public byte[] getResourceAsByteArray(final String name) {
        byte[] resource = null;
        if (urls.length > 1) {
            // Only urls[1] is consulted here, as in "jar:<urls[1]>!/a/b/C.class", though the
            // constructor loads all later URLs into the cache.
            final String url = "jar:" + urls[1] + "!/" + name;
            resource = JarCache_jdk11.getInstance().getResource(url);
        }
        if (resource == null && baseUrl != null) {
            try {
                URL url = new URL(baseUrl, name);
                InputStream in = url.openStream();
                int totalRead = 0;
                byte b[] = new byte[4096];
                while (true) {
                    // Each read fills the unused tail of the buffer; a result of 0 or -1 ends the
                    // loop.
                    int read = in.read(b, totalRead, b.length - totalRead);
                    if (read <= 0) {
                        break;
                    }
                    totalRead += read;
                    // The buffer doubles once full, 4096 to 8192 and so on, so the next read
                    // always has room.
                    if (totalRead == b.length) {
                        // grow buffer
                        byte[] newB = new byte[b.length * 2];
                        System.arraycopy(b, 0, newB, 0, b.length);
                        b = newB;
                    }
                }
                in.close();


                // Trim buffer
                resource = new byte[totalRead];
                // An empty stream yields a zero-length array, not null.
                System.arraycopy(b, 0, resource, 0, totalRead);
            } catch (IOException e) {
                //ignore
            }
        }
        return resource;
    }

    public URL getResource(String name) {
        URL rc = getSystemResource(name);
        if (rc != null) {
            return rc;
        }
        if (urls.length > 1) {
            // Look for the resource in the classpath (via jars)
            try {
                // The jar URL is returned without checking that the entry exists, so the base URL
                // is reached only when this URL is malformed.
                rc = new URL("jar:" + urls[1].toString() + "!/" + name);
                return rc;
            } catch (MalformedURLException e) {
                // ignore
            }
        }
        if (baseUrl != null) {
            try {
                rc = new URL(baseUrl, name);
            } catch (Exception e) {
                // ignore
            }
        }
        return rc;
    }

    public InputStream getResourceAsStream(String name) {
        InputStream is = getSystemResourceAsStream(name);
        if (is != null) {
            return is;
        }
        if (urls.length > 1) {
            // Look for the resource in the classpath (via jars)
            byte[] b = getResourceAsByteArray(name);
            if (b != null) {
                is = new ByteArrayInputStream(b);
            }
        }
        if (is == null && baseUrl != null) {
            // Try the plain old way, by creating a new URL and returning its stream
            try {
                // When urls.length > 1 this yields the jar URL again, not one resolved against
                // baseUrl.
                URL url = getResource(name);
                URLConnection conn = url.openConnection();
                is = conn.getInputStream();
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection c = (HttpURLConnection) conn;
                    // Error statuses (400 and above) discard the stream, so the method returns
                    // null.
                    if (c.getResponseCode() >= 400) {
                        // Bad HTTP Response
                        is = null;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return is;
    }

    Object getSecurityContext() {
        return baseUrl;
    }
}
