/*
 * Holds shared static font state for the layout. init lists the platform's font families, maps
 * their lower-cased names to ids, resolves CSS generic names to those ids and reads the screen
 * DPI. getFontFamilyId turns a CSS family list into an id, and getFontMetrics caches metrics per
 * family, style and size. The size methods scale in 8-bit fixed point, where 256 means 1.0. The
 * getters call init first when it has not run yet.
 */
package ice.pilots.html4;

import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;

class FontCache {
 private static String baseFontFamily = "SansSerif";
 private static int baseFontSize = 10;
 static int minFontSize = 4;
 static int defaultFontFamily = 0;
 static int fallbackFontFamily = 0;
 static float DPI = 120;

 /**
  * Fixed-point size factors for levels 0 to 7, mostly about 1.2 times the previous one, where 256
  * is 1.0.
  */
 private static final int[] fontMuls = new int[] {256, 307, 369, 442, 531, 637, 764, 850};
 private static Hashtable fms = new Hashtable();
 /**
  * Translates CSS generic to Java logical names.
  */ 
 private static final String[] genericToJava = new String[] {
    "monospace", "Monospaced",
    "sansserif", "SansSerif",
    "sans-serif", "SansSerif",
    "helvetica", "SansSerif",
    "arial", "SansSerif",
    "serif", "Serif",
  };
 
 /**
  * These are the ids of the Java equivalents (based on the genericToJava names) of the
  * wanted fonts. This is indexed by the same index as genericToJava/2.
  */
 private static final int[] genericToFamilyId = {
   0, 0, 0, 0, 0, 0
 };

 /**
  * This is the complete list of available font families (logical and physical) on the system at runtime.
  */
 private static String[] allFamilies;  
 
 /**
  * Maps a lower-cased family name to its index in allFamilies; init builds it once.
  */
 private static Hashtable familyToId = null;

 static boolean initialized = false;
  
 static void init() {
  if (initialized) return;
  
  DPI = Toolkit.getDefaultToolkit().getScreenResolution();
  
  // Reflection tries the GraphicsEnvironment family list first; if any step throws, the Toolkit
  // font list is used instead.
  if (!initJava2Fonts()) {
   initJava11Fonts(); //This method cannot fail.
  }

  // create a hashtable for family-name to family-id
   familyToId = new Hashtable();
   for (int i = 0;i < allFamilies.length; i++){
    familyToId.put(CharKit.toLowerCase(allFamilies[i]),new Integer(i));
   }
   // genericToJava holds name pairs, so i steps by 2 and i >> 1 is the pair index. A Java name the
   // system lacks keeps id 0.
   for(int i = 0; i < genericToJava.length; i += 2) {
    //find the java name
    Integer ii = (Integer)familyToId.get(CharKit.toLowerCase(genericToJava[i + 1]));
    if (ii != null) genericToFamilyId[i >> 1] = ii.intValue();
   }

  // initialized is set before the two lookups below, because getFontFamilyId would otherwise call
  // init again. While defaultFontFamily is resolved, fallbackFontFamily is still 0.
  initialized = true;
  defaultFontFamily = getFontFamilyId(baseFontFamily);
  fallbackFontFamily = getFontFamilyId("Serif");
 } 
   
 private static void initJava11Fonts(){
  //there could be additional fonts.
  allFamilies = Toolkit.getDefaultToolkit().getFontList();
  String addOn = Defs.sysProperty("ice.pilots.html4.addonFonts");//comma separated: "Times Roman,Tahoma"
  if (addOn != null){
   //count the commas.
   int count = 1;
   int index = addOn.indexOf(',');
   while (index > 0){
    count++;
    index = addOn.indexOf(',',index +1);
   }
   //bigger array
   String[] ser = new String[allFamilies.length + count];
   System.arraycopy(allFamilies,0,ser,0,allFamilies.length);

   //append the comma separated names
   int previous = 0;
   index = addOn.indexOf(',');
   int inc = allFamilies.length;
   while (index > 0){
    ser[inc++] = (addOn.substring(previous,index)).trim();
    previous = index +1;
    index = addOn.indexOf(',',previous);
   }
   ser[inc] = (addOn.substring(previous,addOn.length())).trim();
   allFamilies = ser;
  }
 }

 private static boolean initJava2Fonts() {
  try {
   Class environmentClass = Class.forName("java.awt.GraphicsEnvironment"); //Or: use GraphicsEnvironment.getLocalGraphicsEnvironment().
   Method getInstance = environmentClass.getMethod("getLocalGraphicsEnvironment", null);
   Method getFontFamilies = environmentClass.getMethod("getAvailableFontFamilyNames", null);
   
   Object environment = getInstance.invoke(null, null);
   allFamilies = (String[])getFontFamilies.invoke(environment, null);
   return true;
  } catch (Exception ex) {
  }
  return false;
 }
 
 static float getScreenResolution(){
  if (!initialized) init();
  return DPI;
 }

 /**
  * Example: "Foo, \"Arial\", serif" tries Foo, then Arial with its quotes stripped, then serif.
  * Only when no listed name is installed does the generic scan run, followed by the serif
  * fallback.
  */
 static int getFontFamilyId(String family) {
  if (!initialized) init();
  int fid = -1;
  int ind = family.indexOf(',');
  if (ind > 0) {
   int previous = 0;
   do { //comma found. try each listed family in order
    fid = mapSingleFontFamily(family.substring(previous, ind));
    if (fid != -1) break;
    previous = ind + 1;
    ind = family.indexOf(',', previous);
   } while (ind > 0);
   // The part after the last comma is tried on its own, because the loop only handles parts that
   // end in a comma.
   if (fid == -1 && previous < family.length()) 
    fid = mapSingleFontFamily(family.substring(previous, family.length()));
  } else {
   fid = mapSingleFontFamily(family);
  }

  if (fid == -1) {
   String lowerCase = CharKit.toLowerCase(family); //gets rid of undesirable variation
   // check for generic family names:
   for(int i = 0; i < genericToJava.length; i += 2) {
    if (lowerCase.indexOf(genericToJava[i]) >= 0) {
     fid = genericToFamilyId[i >> 1];
     break;
    }
   }
  }
  if (fid == -1) fid = fallbackFontFamily;
  return fid;
 }
 
 private static int mapSingleFontFamily(String family) {
  String k = family.trim();
  //strip surrounding quotes
  if (k.length() > 1 && k.charAt(0) == '"' && k.charAt(k.length() - 1) == '"') 
   k = k.substring(1, k.length() - 1);

  k = CharKit.toLowerCase(k); //gets rid of undesirable variation
  Integer ii = (Integer)familyToId.get(k);
  if (ii != null) return ii.intValue();
  return -1;
 }

 static FontMetrics getFontMetrics(CSSAttribs a) {
  if (!initialized) init();
  // The key packs size into the low 16 bits, style into the next 2 and family above them. It stays
  // unique for sizes below 65536 and the four AWT style values.
  Integer key = new Integer((a.font_family << 18) + (a.font_style << 16) + a.font_size);
  FontMetrics fmx = (FontMetrics)fms.get(key);
  if (fmx != null) return fmx;
  Font f = new Font(allFamilies[a.font_family], a.font_style, a.font_size);
  fmx = Toolkit.getDefaultToolkit().getFontMetrics(f);
  fms.put(key, fmx);
  return fmx;
 }

 static void clear() {
  fms.clear();
 }

 static void setBaseFontFamily(String family) {
  baseFontFamily = family;
  if (initialized)
   defaultFontFamily = getFontFamilyId(baseFontFamily);
 }

 static void setBaseFontSize(int size) {
  baseFontSize = size; 
 }

 static void setMinFontSize(int size) {
  minFontSize = size; 
 }
  
 static int getFontSizeAbs(int value, int textSizeAdjust) {
  if (!initialized) init();
  if (value < 0) value = 0;
  else if (value > 7) value = 7;

  // Example: base size 10 at level 3 gives (10 * 442) >> 8 = 17.
  value = (baseFontSize * fontMuls[value]) >> 8;

  // textSizeAdjust 256 means 1.0 and skips scaling, and only a scaled size is raised to
  // minFontSize. Example: 17 at 128 becomes 8.
  if (textSizeAdjust != 256) {
   value = (value * textSizeAdjust) >> 8; 
   if (value < minFontSize) value = minFontSize;
  }

  return value;
 }

 static int getFontSizeRel(int level, int value) {
  if (!initialized) init();
  // Level 0 returns the value without the minimum check. Each other level multiplies or divides by
  // 307/256: 17 at level 1 gives 20, and at level -1 gives (17 << 8) / 307 = 14.
  if (level == 0) return value;
  else if (level < 0) {
   for (; level < 0; level++)
    value = (value << 8) / fontMuls[1];
  } else if (level > 0) {
   for (; level > 0; level--)
    value = (value * fontMuls[1]) >> 8;
  } 
  if (value < minFontSize) value = minFontSize;
  return value;
 }
}
