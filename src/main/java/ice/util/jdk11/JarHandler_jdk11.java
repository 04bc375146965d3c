package ice.util.jdk11;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** 为缓存的jar条目产生URLConnection
 */
public
class JarHandler_jdk11 extends URLStreamHandler {
    public synchronized URLConnection openConnection (URL u) throws IOException {
	return new JarConnection (u);
    }


    /**
    * 解析URL规范字符串, 主机为空, 其余部分作为文件。
    */
    public void parseURL (URL u, String spec, int start, int limit) {
	String protocol = u.getProtocol ();
	int port = u.getPort ();

	// The host is always empty; a spec starting with // keeps everything after those two
	// characters as the file, any other everything after the protocol.
	String authority = "";
	String componentFile;
	if (start < limit) {
	    componentFile = spec.startsWith ("//") ? spec.substring (start+2, limit) : spec.substring (start, limit);
	} else
	    componentFile = "";

	setURL (u, protocol, authority, port, componentFile, null);
    }
}
