/*
 * Maps encoding names to readers, languages and charset ids. Names are first resolved to canonical
 * forms: UTF-8 and Latin-1 spellings to the interned ENC_* constants, then the JRE default
 * encoding, then a lazily built alias table. Because createBaseReader compares with ==, only these
 * resolved references select the buffered ReaderUTF8 and ReaderLatin1 decoders; other names go to
 * InputStreamReader. The alias and language tables are each built once under initLock.
 */
package ice.util.encoding;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.Locale;

public class CharIO {

    public static final int DEFAULT_DECODING_BUFFER_SIZE = 4096;


    public static final String ENC_UTF8 = "UTF8";
    public static final String ENC_ISO8859_1 = "ISO8859_1";

    private static final String defaultEncoding = buildDefaultEncoding();
    private static final Object initLock = new Object();

    private static HashArray otherEncodingAliases;
    private static HashArray encodingToLanguageMap;

    /**
     * Resolved in simple mode because during class initialization defaultEncoding itself and
     * initLock are still null. An empty stream is enough to ask InputStreamReader for the default
     * name.
     */
    private static String buildDefaultEncoding() {
        ByteArrayInputStream is = new ByteArrayInputStream(Defs.EMPTY_BYTE_ARRAY);
        InputStreamReader r = new InputStreamReader(is);
        return resolveEncodingAliases(r.getEncoding(), true);
    }


    public static String getDefaultEncoding() {
        return defaultEncoding;
    }


    /**
     * Maps known UTF-8 and Latin-1 aliases to the interned ENC_* constants;
     * unless simple, also the default encoding and custom aliases.
     */
    private static String resolveEncodingAliases(String enc_name, boolean simple) {
        // Each length case names the UTF-8 or Latin-1 spelling of that length (two spellings told
        // apart by the first char), so compareEncodings checks exactly nameLength chars. Example:
        // "utf-8" has length 5 and starts with 'u', matches "UTF_8" with '-' read as '_' and case
        // ignored, and returns ENC_UTF8.
        int nameLength = enc_name.length();
        String alias = null;
        String resolved = ENC_ISO8859_1;

        switch (nameLength) {
            case 4:
                alias = ENC_UTF8;
                resolved = ENC_UTF8;
                break;

            case 5:
                char ch = enc_name.charAt(0);
                if (ch == 'U' || ch == 'u') {
                    alias = "UTF_8";
                    resolved = ENC_UTF8;
                } else if (ch == 'A' || ch == 'a') {
                    alias = "ASCII";
                    resolved = ENC_ISO8859_1;
                }
                break;

            case 6:
                ch = enc_name.charAt(0);
                if (ch == 'L' || ch == 'l') {
                    alias = "LATIN1";
                    resolved = ENC_ISO8859_1;
                } else if (ch == '8') {
                    alias = "8859_1";
                    resolved = ENC_ISO8859_1;
                }
                break;

            case 7:
                alias = "LATIN_1";
                resolved = ENC_ISO8859_1;
                break;

            case 8:
                alias = "US_ASCII";
                resolved = ENC_ISO8859_1;
                break;

            case 9:
                alias = ENC_ISO8859_1;
                resolved = ENC_ISO8859_1;
                break;

            case 10:
                alias = "ISO_8859_1";
                resolved = ENC_ISO8859_1;
                break;

        }

        // Returning the constant rather than enc_name gives callers the shared reference they test
        // with ==.
        if (alias != null && compareEncodings(enc_name, alias, nameLength)) {
            return resolved;
        }

        // compare with the default encoding and the custom aliases
        if (!simple) {
            // The length check keeps compareEncodings within both strings.
            if (nameLength == defaultEncoding.length() &&
                    compareEncodings(enc_name, defaultEncoding, nameLength)) {
                return defaultEncoding;
            }
            // Custom aliases are matched after uppercasing only, so '-' and '_' forms need
            // separate entries. Example: "Shift_JIS" (length 9) fails the ISO8859_1 test, becomes
            // "SHIFT_JIS" and maps to "SJIS".
            String normName = normalizeEncodingAlias(enc_name);
            String customAlias = (String) getOtherAliases().get(normName);
            if (customAlias != null) {
                return customAlias;
            }
        }

        // Unknown names come back unchanged.
        return enc_name;
    }

    private static void fillOtherAliases(HashArray a) {

        a.put("X-SJIS", "SJIS");
        a.put("SHIFT-JIS", "SJIS");
        a.put("SHIFT_JIS", "SJIS");

        a.put("ISO-2022-JP", "ISO2022JP");

        a.put("VISUAL", "ISO8859_8");
        a.put("ISO-8859-8 VISUAL", "ISO8859_8");
    }

    /**
     * Double-checked lazy init: the second read under initLock stops two threads both building the
     * table.
     */
    private static HashArray getOtherAliases() {
        HashArray a = otherEncodingAliases;
        if (a == null) {
            synchronized (initLock) {
                a = otherEncodingAliases;
                if (a == null) {
                    a = new HashArray(initLock);
                    fillOtherAliases(a);
                    otherEncodingAliases = a;
                }
            }
        }
        return a;
    }

    public static void addEncodingAlias(String name, String alias) {
        // The key is uppercased the same way lookups are.
        getOtherAliases().put(normalizeEncodingAlias(name), alias);
    }


    // Case-insensitive comparison of the first idx chars, treating '-' as '_'
    private static boolean compareEncodings(final String s, final String t, int idx) {

        // The same reference matches without a scan. The loop compares from index idx-1 down to 0,
        // so callers must pass an idx no longer than either string.
        if (s == t) {
            return true;
        }
        while (true) {
            if (idx == 0) {
                return true;
            }
            char chS = s.charAt(--idx);
            if (chS == '-') {
                chS = '_';
            } else if ('a' <= chS && chS <= 'z') {
                chS += ('A' - 'a');
            }
            char chT = t.charAt(idx);
            if (chT == '-') {
                chT = '_';
            } else if ('a' <= chT && chT <= 'z') {
                chT += ('A' - 'a');
            }
            if (chS != chT) {
                break;
            }
        }
        return false;
    }

    private static String normalizeEncodingAlias(String name) {
        return name.toUpperCase();
    }

    /**
     * Creates a reader for the given encoding.
     *
     * @param in       stream to decode
     * @param enc_name encoding name; null means the JRE default encoding
     * @return the reader, or null if the encoding is not supported
     */
    public static Reader createInputStreamReader(InputStream in, String enc_name) {
        return createInputStreamReader(in, enc_name, false);
    }

    /**
     * @param useDefaultOnError true - use JRE default encoding if the encoding is not supported
     */
    public static Reader createInputStreamReader(InputStream in, String enc_name,
                                                 boolean useDefaultOnError) {
        String encoding;
        if (enc_name == null) {
            encoding = defaultEncoding;
        } else {
            encoding = resolveEncodingAliases(enc_name, false);
        }

        //directly instantiate readers for encodings, known for high speed
        // processing
        Reader reader = createBaseReader(in, encoding);

        if (reader == null) {
            try {
                reader = new InputStreamReader(in, encoding);

            } catch (UnsupportedEncodingException e) {
                if (Debug.ex) Debug.ex(e);
            } catch (RuntimeException e) {
                if (Debug.ex) Debug.ex(e);
            }
            // Reached only when the named encoding could not be built; the fallback is never null,
            // since defaultEncoding always meets one branch of createBaseReader.
            if (reader == null) {
                if (!useDefaultOnError) {
                    return null;
                }
                reader = createBaseReader(in, defaultEncoding);
            }
        }
        return reader;
    }


    /**
     * Fast readers only for the exact interned references; ReaderUTF8 is set to substitute '?' for
     * bad bytes instead of throwing. Any other name gives null.
     */
    private static Reader createBaseReader(InputStream in, String encoding) {
        Reader reader;
        if (encoding == ENC_UTF8) {
            reader = new ReaderUTF8(in, DEFAULT_DECODING_BUFFER_SIZE);
            ((ReaderUTF8) reader).setThrowOnBadUTF8(false);
        } else if (encoding == ENC_ISO8859_1) {
            reader = new ReaderLatin1(in, DEFAULT_DECODING_BUFFER_SIZE);
        } else if (encoding == defaultEncoding) {
            reader = new InputStreamReader(in);
        } else {
            reader = null;
        }
        return reader;
    }

    /**
     * Considers the charset of the content type
     */
    public static Reader createURLReader(String url) throws IOException {
        return createURLReader(new URL(url));
    }

    /**
     * Considers the charset of the content type
     */
    public static Reader createURLReader(URL url) throws IOException {
        URLConnection c = url.openConnection();
        // The charset parameter of the content type names the encoding, e.g. "text/css;
        // charset=utf-8" gives "utf-8"; without one the default encoding is used.
        String contentEnc = c.getContentType();
        int charsetIdx = contentEnc == null ? -1 : contentEnc.toLowerCase().indexOf("charset=");
        contentEnc = charsetIdx < 0 ? null : contentEnc.substring(charsetIdx + 8).trim();
        // A null stream becomes an EOFException, so callers never get a reader over nothing.
        InputStream in = c.getInputStream();
        if (in != null) {
            return createInputStreamReader(in, contentEnc, true);
        } else {
            if (Debug.trace)
                Debug.trace("ALERT: " + c.getClass().getName()
                        + ".getInputStream() returns null for " + url
                        + ". Check it is OK.");
            throw new EOFException();
        }
    }


    /**
     * Gives a word iterator only for the six languages the encoding table can return; other
     * locales give null, which callers must handle.
     */
    public static BreakIterator getBreakIterator(Locale locale) {

        String lang = locale.getLanguage();
        if (lang.equals("zh") ||
                lang.equals("iw") ||
                lang.equals("ko") ||
                lang.equals("ja") ||
                lang.equals("th") ||
                lang.equals("tr")) {
            return BreakIterator.getWordInstance(locale);
        } else {
            return null;
        }
    }

    /**
     * Keys are the canonical names resolveEncodingAliases yields, so lookups must use those exact
     * forms.
     */
    private static void fillEncodingToLanguageMap(HashArray a) {
        a.put("Big5", "zh");
        a.put("EUC_CN", "zh");
        a.put("EUC_TW", "zh");
        a.put("GBK", "zh");
        a.put("ISO2022CN", "zh");
        a.put("ISO2022CN_CNS", "zh");
        a.put("ISO2022CN_GB", "zh");
        a.put("EUC_CN", "zh");

        a.put("ISO8859_8", "iw");
        a.put("Cp1255", "iw");

        a.put("EUC_KR", "ko");
        a.put("Johab", "ko");
        a.put("ISO2022KR", "ko");

        a.put("EUC_JP", "ja");
        a.put("ISO2022JP", "ja");
        a.put("JISAutoDetect", "ja");
        a.put("SJIS", "ja");

        a.put("TIS620", "th");

        a.put("Cp857", "tr");
        a.put("Cp1254", "tr");
        a.put("ISO8859_9", "tr");
        a.put("MacTurkish", "tr");
    }

    private static HashArray encodingToLanguageMap() {
        HashArray m = encodingToLanguageMap;
        if (m == null) {
            synchronized (initLock) {
                m = encodingToLanguageMap;
                if (m == null) {
                    m = new HashArray(initLock);
                    fillEncodingToLanguageMap(m);
                    encodingToLanguageMap = m;
                }
            }
        }
        return m;
    }

    /**
     * @return encoding locale.language or null if unknown (US Latin default)
     */
    public static String getEncodingLanguage(String name) {
        // Example: "SHIFT-JIS" resolves through the alias table to "SJIS", which maps to "ja";
        // "utf-8" resolves to ENC_UTF8 and skips the lookup, giving null.
        String resolved = resolveEncodingAliases(name, false);


        String lang = null;
        if (resolved != ENC_ISO8859_1 &&
                resolved != ENC_UTF8) {
            lang = (String) encodingToLanguageMap().get(resolved);
        }
        return lang;
    }


    /**
     * @return encoding Locale or null if unknown
     * (US Latin default)
     */
    public static Locale getEncodingLocale(String name) {
        String lang = getEncodingLanguage(name);
        // Language-only locale, with empty country and variant.
        return lang != null ? new Locale(lang, "", "") : null;
    }


    public static final int CHARSET_DEFAULT = 0; //latin
    public static final int CHARSET_WINDOWS_1255 = 1;
    public static final int CHARSET_VISUAL = 2;
    public static final int CHARSET_ISO8859_8 = 3;


    /**
     * Case-insensitive; anything unmatched, "ISO-8859-1" included, gives CHARSET_DEFAULT.
     */
    public static int getCharsetId(String s) {
        int result = CHARSET_DEFAULT;
        if (s.equalsIgnoreCase("windows-1255")) {
            result = CHARSET_WINDOWS_1255;
        } else if (s.equalsIgnoreCase("visual")) {
            result = CHARSET_VISUAL;
        } else if (s.equalsIgnoreCase("iso-8859-8")
                || s.equalsIgnoreCase("ISO8859_8")) {
            result = CHARSET_ISO8859_8;
        }
        return result;
    }
}
