/*
 * Holds the fields of one broadcast as public, mostly boxed values, all set by a single
 * constructor and freely changeable afterwards. isReady is its only logic, and toString builds a
 * label from the id alone.
 */
package com.torsavex.ipadio;

public class clsBroadcasts{

	public int id;
	public int channelId;
	/**
	 * Boxed fields such as this one hold null when the caller passes null, so readers should check
	 * before unboxing.
	 */
	public Integer duration;
	public String channelTitle;
	public String summary;
	public String title;
	public String channelFolder;
	public String[] imageUrlSmall;
	public Integer[] imageUrlSmallAssocId;
	public String mp3URL;
	public String relativeStart;
	public Boolean ispublic;
	public String latitude;
	public String longitude;
	public String videoURL;
	public Integer videoDuration;
	public String titleSource;
	public Boolean audioReady;
	public Boolean videoReady;
	public String locationText;
	public String status;
	public String callData;
	public String tags;
	public String shortURL;
	public Boolean live;
	
	public String toString() {
		return "Broadcast ID: " + id ;
	}

	/**
	 * True when audio or video is flagged ready; one ready stream is enough, and a missing flag
	 * counts as not ready.
	 */
	public Boolean isReady() { 
		// Boolean.TRUE.equals is used in place of unboxing, so a null flag yields false instead of
		// throwing.
		if(!Boolean.TRUE.equals(this.audioReady) && !Boolean.TRUE.equals(this.videoReady)) return false; else return true;
	}
	
	/**
	 * The argument order puts _title before _summary, the reverse of the field declarations, so
	 * callers must pass title then summary. Both arrays are stored by reference as given, not
	 * copied.
	 */
	public clsBroadcasts(int _id, int _channelId, Integer _duration, String _channelTitle, String _title, String _summary, String _channelFolder, String[] _imageUrlSmall, Integer[] _imageUrlSmallAssocId, String _mp3URL, String _relativeStart, Boolean _isPublic, String _latitude, String _longitude, String _videoURL, Integer _videoDuration, String _titleSource, Boolean _audioReady, Boolean _videoReady, String _locationText, String _status, String _callData, String _tags, String _shortURL, Boolean _live) {
		this.id = _id;
		this.channelId = _channelId;
		this.duration = _duration;
		this.channelTitle = _channelTitle;
		this.summary = _summary;
		this.title = _title;
		this.channelFolder = _channelFolder;
		this.imageUrlSmall = _imageUrlSmall;
		this.imageUrlSmallAssocId = _imageUrlSmallAssocId;
		this.mp3URL = _mp3URL;
		this.relativeStart = _relativeStart;
		this.ispublic = _isPublic;
		this.latitude = _latitude;
		this.longitude = _longitude;
		this.videoURL = _videoURL;
		this.videoDuration = _videoDuration;
		this.titleSource = _titleSource;
		this.audioReady = _audioReady;
		this.videoReady = _videoReady;
		this.locationText = _locationText;
		this.status = _status;
		this.callData = _callData;
		this.tags = _tags;
		this.shortURL = _shortURL;
		this.live = _live;
	}
}
