/*
 * Adapts java.security.MessageDigest to MyDigest. Call getInstance first: until then, update
 * ignores input and digest returns null. Each digest result is kept for toString.
 */
package ice.net;

import java.security.MessageDigest;

class MyMessageDigest implements MyDigest 
{
	MessageDigest messageDigest;
	/**
	 * Stays null until a digest completes, so toString returns "" before that.
	 */
	byte[] lastDigest;

	public MyDigest getInstance(String algorithm)
		throws Throwable
	{
		messageDigest = MessageDigest.getInstance(algorithm);
		return this;
	}
	
	public void update(byte[] input)
	{
		if(messageDigest != null)
			messageDigest.update(input);
	}
	
	public byte[] digest()
	{
		if(messageDigest != null)
			return lastDigest = messageDigest.digest();
		else
			return null;
	}
	
	/**
	 * The last digest in hex between '<' and '>', as Authentication reads it.
	 */
	public String toString()
	{
		if(lastDigest != null) {
			StringBuffer sb = new StringBuffer("<");
			// A byte of -1 masks to 15 in both nibbles and becomes "ff".
			for (int i = 0; i < lastDigest.length; i++)
				sb.append(Character.forDigit((lastDigest[i] >> 4) & 15, 16))
				  .append(Character.forDigit(lastDigest[i] & 15, 16));
			return sb.append('>').toString();
		}
		else
			return "";
	}
}
