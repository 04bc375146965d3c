package ice.storm;

/**
 * The location shown in a viewport and the post data it was loaded with.
 */
class CurrentRecord {
	String loc;
	byte[] postData;

	/**
	 * The array is kept, not copied, so later changes to it show here.
	 */
	CurrentRecord(String loc, byte[] postData) {
		this.loc = loc;
		this.postData = postData;
	}
}
