/*
 * Holds one user channel's details in public fields that the constructor sets once. getValue
 * returns id, and toString returns title, which is what any widget rendering the object through
 * toString shows.
 */
package com.torsavex.ipadio;

public class clsUserChannels {

	public Boolean broadcastLive;
	public Boolean ispublic;
	public Boolean moderate;
	public int id;
	public int ipadioChannelId;
	public String imageUrl;
	public String ipadiochannel;
	public String numberToCall;
	public String pinNumber;
	public String title;

	public clsUserChannels(int _id, String _numberToCall, String _title, String _ipadiochannel, String _pinNumber, 
			Boolean _broadcastLive, Boolean _ispublic, Boolean _moderate, int _ipadioChannelId, String _imageUrl) {
		id = _id;
		numberToCall = _numberToCall;
		title = _title;
		ipadiochannel = _ipadiochannel;
		pinNumber = _pinNumber;
    	broadcastLive = _broadcastLive;
    	ispublic = _ispublic;
    	moderate = _moderate;
    	ipadioChannelId = _ipadioChannelId;
    	imageUrl  = _imageUrl;
	}
	
    /**
     * Returns the local id, not ipadioChannelId.
     */
    public int getValue() {
        return id;
      }
    @Override
    public String toString() {
        return title;
     }
}
