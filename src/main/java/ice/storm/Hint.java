package ice.storm;

import java.net.URL;

/**
 * Hints are used in anomalies to provide additional information... hope it helps.
 */

public class Hint{
	/** The source of the error **/
	private Object source;
	/** The exception (if any) that caused the anomaly. **/
	private Exception exception;
	/** A personalized description of the error **/
	private String customDescription;
	/** The ContentLoader at the time when the error occured **/
	private ContentLoader contentLoader;
	private String location;
	private URL url;
	private String contentType;

	public Object getSource(){
		return source;
	}
	public ContentLoader getContentLoader(){
		return contentLoader;
	}
	public String getLocation(){
		return location;
	}
	public void setLocation(String location){
		this.location = location;
	}
	public Exception getException(){
		return exception;
	}
	public void setException(Exception e){
		this.exception=e;
	}
	public String getCustomDescription(){
		return customDescription;
	}
	public void setCustomDescription(String d){
		this.customDescription = d;
	}
	public URL getUrl(){
		return url;
	}
	public void setUrl(URL url){
		this.url = url;
	}
	public String getContentType(){
		return contentType;
	}
	public void setContentType(String contentType){
		this.contentType = contentType;
	}
	/**
	 * Constructs the Hint
	 * @param source The source object of the anomaly
	 * @param cl The ContentLoader at the time of the failure
	 */
	public Hint(Object source, ContentLoader cl){
		// The URL, location and content type are copied from the loader at construction, so they
		// reflect its state at failure time even if it changes later.
		this.source = source;
		contentLoader = cl;
		// A null loader is allowed; URL, location and content type then stay null until set
		// explicitly.
		if (contentLoader!=null){
			url = cl.getURL();
			location  = cl.getLocation();
			contentType = cl.getContentType();
		}
	}
}
