package ice.net;

import java.security.MessageDigest;

/**
 * Until getInstance succeeds, update does nothing and digest returns null.
 */
class MyMessageDigest implements MyDigest 
{
	MessageDigest messageDigest;

	/**
	 * Configures and returns this instance, not a new one.
	 */
	public MyDigest getInstance(String algorithm)
		throws Throwable
	{
		try
		{
			messageDigest = MessageDigest.getInstance(algorithm);
			return this;
		}
		catch (Throwable e)
		{
			throw e;
		}
	}
	
	public void update(byte[] input)
	{
		if(messageDigest != null)
			messageDigest.update(input);
	}
	
	public byte[] digest()
	{
		if(messageDigest != null)
			return messageDigest.digest();
		else
			return null;
	}
	
	public String toString()
	{
		if(messageDigest != null)
			return messageDigest.toString();
		else
			return "";
	}
}
