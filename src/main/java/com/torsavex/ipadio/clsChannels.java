/*
 * Holds one channel's settings, built either from explicit values or from a JSON object; both
 * constructors end in setupVariables, which assigns every field. The JSON path gives the video
 * bitrate a default and reads width and height from a nested instruction string, using
 * trimStringByString to strip its brackets. Problems with those optional values fall back to
 * defaults, while a missing required key leaves the object unfilled.
 */
package com.torsavex.ipadio;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class clsChannels {

	public int id;
	public String numberToCall;
	public String title;
	public int videoWidth;
	public int videoHeight;
	public int videoBitrate;
	
	public Boolean broadcastLive;
	public Boolean ispublic;
	public Boolean moderate;
	public String ipadiochannel;
	public String pinNumber;
	public int ipadioChannelId;
	public String imageUrl;
	public Boolean dataCollectionEnabled;
	public String formData;
	
	/**
	 * A default ArrayAdapter displays items through toString, so a list of channels there shows
	 * titles; getValue supplies the id.
	 */
	public String toString() {
		return title;
	}

	public int getValue() {
		return id;
	}
	
	public clsChannels(int _id, String _numberToCall, String _title, String _ipadiochannel, String _pinNumber, Boolean _broadcastLive, Boolean _ispublic, Boolean _moderate, int _ipadioChannelId, String _imageUrl, Boolean _dataCollectionEnabled, int _videoBitrate, int _videoWidth, int _videoHeight) {
		setupVariables(_id, _numberToCall, _title, _ipadiochannel, _pinNumber, _broadcastLive, _ispublic, _moderate, _ipadioChannelId, _imageUrl, _dataCollectionEnabled, _videoBitrate, _videoWidth, _videoHeight);
	}
	
	/**
	 * Removes every repeat of trimBy from the start, then from the end. For example, with trimBy
	 * "]", "[[x]]" becomes "[[x", and text made only of the token, such as "]]", becomes an empty
	 * string.
	 */
	public static String trimStringByString(String text, String trimBy) {
		  int beginIndex = 0;
		  int endIndex = text.length();

		  while (text.substring(beginIndex, endIndex).startsWith(trimBy)) {
		    beginIndex += trimBy.length();
		  }

		  while (text.substring(beginIndex, endIndex).endsWith(trimBy)) {
		    endIndex -= trimBy.length();
		  }

		  return text.substring(beginIndex, endIndex);
	}
	
	public clsChannels(JSONObject json, String imgUrl) {
		try {
			// Bitrate falls back to 1000 when the key is absent, null or zero. If getInt fails,
			// the catch leaves 1000 in place because the assignment never happened.
			int _videoBitrate = 1000;
			try{
				if(!json.isNull("videoBitrate") && json.getString("videoBitrate") != null) {
					_videoBitrate = json.getInt("videoBitrate");
					if(_videoBitrate == 0)
						_videoBitrate = 1000;
				}
			}
			catch(Exception e){
				
			}
			int _videoWidth = 0;
			int _videoHeight = 0;
			try{
				// Strings of five characters or fewer are skipped, leaving width and height at 0.
				if(!json.isNull("videoProcessingInstructions")  && json.getString("videoProcessingInstructions") != null  && json.getString("videoProcessingInstructions") != ""  && json.getString("videoProcessingInstructions").length() > 5) {
					Log.i("videoProcessingInstructions", json.getString("videoProcessingInstructions"));
					// Strip any surrounding brackets and wrap the instructions in a single array
					JSONArray j = new JSONArray("[" + trimStringByString(trimStringByString(json.getString("videoProcessingInstructions"), "]"), "[") + "]");
					// With several objects only the first supplies the size: [[{a},{b}]] is
					// trimmed to {a},{b} and rewrapped as [{a},{b}].
					JSONObject videoJson = j.getJSONObject(0);
					_videoWidth = videoJson.getInt("mediaWidth");
					_videoHeight = videoJson.getInt("mediaHeight");
					Log.i("videoProcessingInstructions", "Success");
				}
			}
			catch(Exception e){
				// Any failure, including a missing mediaWidth or mediaHeight, resets both values,
				// so a half-read size is never kept.
				_videoWidth = 0;
				_videoHeight = 0;
				Log.e("channelData", "Invalid video processing instructions", e);
			}
				// Any missing or mistyped required key throws JSONException here before
				// setupVariables runs. The catch only prints it, leaving id 0 and the other fields
				// at Java defaults (null or 0). The image URL comes from the imgUrl argument, not
				// from the JSON.
				setupVariables(json.getInt("Id"), json.getString("numberToCall"), json.getString("title"), json.getString("ipadiochannel"), json.getString("pinNumber"), ipadioApp.convertIntToBoolean(json.getInt("broadcastLive")), ipadioApp.convertIntToBoolean(json.getInt("ispublic")), ipadioApp.convertIntToBoolean(json.getInt("moderate")), json.getInt("ipadioChannelId"), imgUrl, ipadioApp.convertIntToBoolean(json.getInt("dataCollectionEnabled")), _videoBitrate, _videoWidth, _videoHeight);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setupVariables(int _id, String _numberToCall, String _title, String _ipadiochannel, String _pinNumber, Boolean _broadcastLive, Boolean _ispublic, Boolean _moderate, int _ipadioChannelId, String _imageUrl, Boolean _dataCollectionEnabled, int _videoBitrate, int _videoWidth, int _videoHeight) {
		this.id = _id;
		this.numberToCall = _numberToCall;
		this.title = _title;
		this.ipadiochannel = _ipadiochannel;
		this.pinNumber = _pinNumber;
		this.broadcastLive = _broadcastLive;
		this.ispublic = _ispublic;
		this.moderate = _moderate;
		this.ipadioChannelId = _ipadioChannelId;
		this.imageUrl = _imageUrl;
		this.dataCollectionEnabled = _dataCollectionEnabled;
		this.videoBitrate = _videoBitrate;
		this.videoWidth = _videoWidth;
		this.videoHeight = _videoHeight;
	}
}
