package com.nordemex.csrclassics.twitter;

/**
 * Key driving characteristics for a tweet 
 * See {@link TwitterUtils}
 *
 */
public class TwitterMessage {

	/**
	 * Public fields. The no-argument constructor leaves all three null.
	 */
	public String contents;
	public String url;
	public String image;
	
	public TwitterMessage() {
	}
	
	public TwitterMessage(String contents, String url, String image) {
		this.contents = contents;
		this.url = url;
		this.image = image;
	}
}
