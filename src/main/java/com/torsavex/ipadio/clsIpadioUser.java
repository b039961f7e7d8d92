/*
 * Holds one user's profile values in public fields set once by the constructor, which takes
 * _countryId after _channelCount, unlike the field order.
 */
package com.torsavex.ipadio;

public class clsIpadioUser {

	public int id;
	public String firstname;
	public String lastname;
	public int countryId;
	public String email;
	public String title;
	public int channelCount;
	public String imageUrl;
	public Boolean videoEnabled;
	
	/**
	 * Builds a sentence from the first and last name; a null name prints as "null".
	 */
	public String toString() {
		return "My name is " + firstname + " " + lastname + "." ;
	}

	public clsIpadioUser(int _id, String _firstname, String _lastname, String _email, String _title, int _channelCount, int _countryId, Boolean _videoEnabled, String _imageUrl) {
		this.id = _id;
		this.firstname = _firstname;
		this.lastname = _lastname;
		this.email = _email;
		this.title = _title;
		this.channelCount = _channelCount;
		this.countryId = _countryId;
		this.videoEnabled = _videoEnabled;
		this.imageUrl = _imageUrl;
	}
}
