/*
 * Parses a UTF-8 plugin description stream line by line into three outputs: the
 * extension-to-content-type table supplied by the caller, and the PilotInfo and ScripterInfo
 * records gathered in the infos and scripters vectors. A header line ending in ":" switches the
 * current section. Key=value lines then fill local fields until a line without a trailing
 * backslash closes the entry. When an entry closes with its required keys present, it becomes a
 * record and its URL list is resolved against the optional codebase. The entry fields are then
 * cleared for the next entry.
 */
package ice.storm;

import ice.util.encoding.ReaderUTF8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class StormPropertiesLoader {
    /**
     * Both vectors accumulate across calls to loadProperties; nothing here clears them, so loading
     * two streams yields the entries of both.
     */
    Vector      infos    = new Vector();
    Vector      scripters    = new Vector();

    void loadProperties(InputStream property_stream, URL codebase_url,
            Hashtable ext_to_content_type) throws IOException {
        // 0 is a content-type section whose header text is the type itself, 1 is a pilot section
        // and 2 a scripter section.
        int section = 0;
        String name = null;
        String version = null;
        String author = null;
        String description = null;

        String content_types = null;
        String file_extensions = null;

        String classname = null;
        String urls = null;
        String aliases = null;
        String line = null;
        BufferedReader reader = new BufferedReader(new ReaderUTF8(
                property_stream));
        for (line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("#"))
                continue; // ignore comment line
            boolean end_of_entry = false;
            // A trailing backslash marks a continuation line; if the line has a ';', everything
            // from the first ';' on is cut, backslash included, so "name=Foo;\" becomes
            // "name=Foo".
            if (line.endsWith("\\")) {
                int semi_colon_index = line.indexOf(";");
                if (semi_colon_index >= 0)
                    line = line.substring(0, semi_colon_index);
                else
                    line = line.substring(0, line.length() - 1);
            } else
                end_of_entry = true;
            line = line.trim();
            // A header line only changes the section and skips the entry handling below, so it
            // neither closes nor resets an entry, even without a backslash.
            if (line.endsWith(":")) {
                String tmp = line.substring(0, line.length() - 1);
                if (tmp.equals("pilot"))
                    section = 1; // pilot
                else if (tmp.equals("scripter"))
                    section = 2; // scripter
                else {
                    section = 0; // content type
                    content_types = tmp;
                }
                continue;
            }
            int index = line.indexOf('=');
            // Lines that are neither headers nor key=value pairs are skipped before the
            // end-of-entry reset, so a blank line does not close an entry.
            if (index < 0)
                continue;
            String value = line.substring(index + 1).trim();

            // Keys are matched with startsWith, so the test order matters and a key such as
            // "names" is read as "name"; commas in list values become spaces for parseList.
            if (line.startsWith("file_extensions") && section == 0)
                file_extensions = value.replace(',', ' ');
            else if (line.startsWith("description"))
                description = value;
            else if (line.startsWith("name") && section > 0)
                name = value;
            else if (line.startsWith("version") && section > 0)
                version = value;
            else if (line.startsWith("author") && section > 0)
                author = value;
            else if (line.startsWith("classname") && section > 0)
                classname = value;
            else if (line.startsWith("urls") && section > 0)
                urls = value.replace(',', ' ');
            else if (line.startsWith("content_types") && section == 1)
                content_types = value.replace(',', ' ');
            else if (line.startsWith("aliases") && section == 2)
                aliases = value.replace(',', ' ');

            // Under "text/html:", a closing line "file_extensions=html,htm" maps both html and htm
            // to "text/html". Because content_types is cleared when the entry ends, a later
            // closing line under the same header maps nothing.
            if (section == 0 && content_types != null && file_extensions != null) {
                if (end_of_entry) {
                    String[] ext = parseList(file_extensions);
                    for (int j = 0; j < ext.length; j++)
                        ext_to_content_type.put(ext[j], content_types);
                }
            } else if (section == 1) {
                // A pilot entry becomes a record only when name, classname and content_types are
                // all set on its closing line; otherwise its fields are dropped by the reset
                // below.
                if (end_of_entry && name != null && classname != null
                        && content_types != null) {
                    if (version == null)
                        version = "0";
                    if (author == null)
                        author = "";
                    if (description == null)
                        description = "";
                    PilotInfo pi = new PilotInfo();
                    pi.name = name;
                    pi.version = version;
                    pi.author = author;
                    pi.description = description;
                    pi.className = classname;
                    pi.supportedContentTypes = parseList(content_types);
                    URL[] url_list;
                    // parseList returns an empty array for a null urls value, so an entry without
                    // urls gets an empty codeBaseURLs array.
                    String[] url_strings = parseList(urls);
                    Vector url_vector = new Vector();
                    for (int j = 0; j < url_strings.length; j++)
                        try {
                            URL u;
                            if (codebase_url != null)
                                u = new URL(codebase_url, url_strings[j]);
                            else
                                u = new URL(url_strings[j]);
                            url_vector.addElement(u);
                        } catch (Exception e) {
                        }
                    url_list = new URL[url_vector.size()];
                    url_vector.copyInto(url_list);
                    pi.codeBaseURLs = url_list;
                    infos.addElement(pi);
                }
            } else if (section == 2) {
                // A scripter entry needs aliases in place of content types; its defaults and URLs
                // are handled the same way as for pilots.
                if (end_of_entry && name != null && classname != null
                        && aliases != null) {
                    if (version == null)
                        version = "0";
                    if (author == null)
                        author = "";
                    if (description == null)
                        description = "";
                    ScripterInfo info = new ScripterInfo();
                    info.name = name;
                    info.version = version;
                    info.author = author;
                    info.description = description;
                    info.className = classname;
                    info.aliases = parseList(aliases);
                    URL[] url_list;
                    String[] url_strings = parseList(urls);
                    Vector url_vector = new Vector();
                    for (int j = 0; j < url_strings.length; j++)
                        try {
                            URL u;
                            if (codebase_url != null)
                                u = new URL(codebase_url, url_strings[j]);
                            else
                                u = new URL(url_strings[j]);
                            url_vector.addElement(u);
                        } catch (Exception e) {
                        }
                    url_list = new URL[url_vector.size()];
                    url_vector.copyInto(url_list);
                    info.codeBaseURLs = url_list;
                    scripters.addElement(info);
                }
            }
            // The closing line clears the entry fields so the next entry starts empty; section and
            // aliases keep their values.
            if (end_of_entry) {
                name = null;
                version = null;
                author = null;
                description = null;
                content_types = null;
                file_extensions = null;
                classname = null;
                urls = null;
            }
        }
        reader.close();
    }

    /**
     * Splits a whitespace separated list into its elements.
     * 
     * @param s
     *            the list, may be null
     * @return the list elements, an empty array for null
     */
    private String[] parseList(String s) {
        if (s == null) return new String[0];
        StringTokenizer tokenizer = new StringTokenizer(s);
        // countTokens sizes the array exactly before the tokens are read out.
        String[] items = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens())
            items[i++] = tokenizer.nextToken();
        return items;
    }
}
