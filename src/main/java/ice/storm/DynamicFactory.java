/*
 * Loads pilot and scripter infos from a file named "storm" in the working directory, using that
 * directory as the code-base URL. If the directory is missing or any step fails, the exception is
 * swallowed and the cache gets none of these entries.
 */
package ice.storm;

import ice.util.Defs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

 class DynamicFactory extends SimpleFactory {

    DynamicFactory() {
        String dir = Defs.sysProperty("user.dir");
        if (dir==null) return;
        File baseDir = new File(dir);
        if (!baseDir.isDirectory()) return;
        try {
            String baseDirPath = baseDir.getAbsolutePath();
            String baseURL;
            if (File.separatorChar == '\\') { // Is Win32 ?
                String forwDirPath = baseDirPath.replace('\\', '/');
                baseURL = "file://localhost/" + forwDirPath;
            } else {
                baseURL = "file://localhost" + baseDirPath;
            }
            // The trailing slash makes the URL a directory base, so relative class locations
            // resolve inside it.
            if (!baseURL.endsWith("/")) {
                baseURL = baseURL + "/";
            }
            URL codeBase = new URL(baseURL);
            File storm = new File(baseDir, "storm");
            InputStream stormStream = new FileInputStream(storm);
            try {
                cache.loadInfos(stormStream, codeBase);
            } finally {
                stormStream.close();
            }
        } catch(Exception ex) {
        }
    }
}
