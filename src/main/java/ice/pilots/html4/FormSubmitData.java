/*
 * Collects submitted form fields, either as a multipart body through MultipartEncoder or as an
 * application/x-www-form-urlencoded string. The result goes to a ContentLoader as POST data or is
 * returned as a query string.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class FormSubmitData {
 private boolean form_multipart; // true if file is to be uploaded with the form
 private MultipartEncoder encoder;
 private StringBuffer dataToSubmit;

 FormSubmitData(boolean form_multipart) {
  this.form_multipart = form_multipart;
  if (form_multipart) encoder = new MultipartEncoder();
  else dataToSubmit = new StringBuffer(100);
 }

 void appendFileData(String name, String data) {
  // Entries with a null value or a null or empty name are dropped. Without multipart encoding, a
  // file field is sent as an ordinary name/value pair.
  if (name == null || data == null || name.length() == 0) return;
  if (form_multipart) encoder.appendFile(name, data);
  else appendData(name, data);
 }

 void appendData(String name, String data) {
  if (name == null || data == null || name.length() == 0) return;
  if (form_multipart) encoder.appendData(name, data); 
  else {
   // Example: appending (a b, x&y) and then (c, 1) yields a+b=x%26y&c=1. The platform-default
   // encode runs only if UTF-8 is reported unsupported.
   if (dataToSubmit.length() > 0) dataToSubmit.append('&');
   try {
    dataToSubmit.append(URLEncoder.encode(name, "UTF-8"));
   } catch (UnsupportedEncodingException unsupportedEncoding) {
    dataToSubmit.append(URLEncoder.encode(name));
   }

   dataToSubmit.append('=');

   String encodedData = null;
   try {
    encodedData = URLEncoder.encode(data, "UTF-8");
   } catch (UnsupportedEncodingException unsupportedEncoding) {
    encodedData = URLEncoder.encode(data);
   }
   dataToSubmit.append(encodedData);
  }   
 }

 void prepareContentLoader(ContentLoader cl) {
  if (form_multipart) {
   cl.setPostStream(encoder.getHeader(), encoder);
  } else {
   cl.setPostData("application/x-www-form-urlencoded; charset=UTF-8", dataToSubmit.toString ().getBytes ());
  }
 }

 String toLocationSearchPart() {
  // Multipart data has no query-string form, so it contributes an empty string.
  if (form_multipart) return "";
  else return dataToSubmit.toString();
 }
}
