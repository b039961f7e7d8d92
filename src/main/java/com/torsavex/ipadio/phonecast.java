/*
 * Runs the phonecast screen, which shows the PIN and dial-in number of the current channel and
 * places the call. onCreate offers a channel spinner only when the user has more than one channel.
 * Picking an entry updates the displayed values and ipadioApp's current channel id, which
 * butPhonecast later reads back through ipadioApp.currentChannel(). On devices without telephony,
 * phoneMode is cleared and the call controls are hidden, so setDisplayValues shows the number
 * inside the first text line instead.
 */
package com.torsavex.ipadio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class phonecast extends clsStandardPage {
	TextView tvPhonecastLine1;
    TextView tvPhonecastPin;
    TextView tvPhoneNumber;
    /**
     * Cleared in onCreate when the device reports no phone type, and read by setDisplayValues.
     */
    Boolean phoneMode = true;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      // ignore orientation change
      super.onConfigurationChanged(newConfig);
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.phonecast);
		super.onCreate(savedInstanceState);
		
		tvPhonecastLine1 = (TextView) findViewById(R.id.tvPhonecastLine1);
        tvPhonecastPin = (TextView) findViewById(R.id.tvPhonecastPin);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        
        Spinner spChannel = (Spinner) findViewById(R.id.spChannel);
        // With one channel, or none, the spinner is hidden and the screen shows only the current
        // channel.
        if(ipadioApp.userChannels.length > 1) {
        	final ArrayAdapter<clsChannels> adapter =  new ArrayAdapter<clsChannels>(this, android.R.layout.simple_spinner_item, ipadioApp.userChannels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	
        	spChannel.setAdapter(adapter);
        	spChannel.setSelection(ipadioApp.getCurrentChannelPosition());
        	spChannel.setOnItemSelectedListener(new OnItemSelectedListener() {
	   	        @Override
	   	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	   		    
	   		    	// position indexes ipadioApp.userChannels, the same array that backs the
	   		    	// adapter.
	   		    	if(position > -1) {
	   		    		clsChannels uc = ipadioApp.userChannels[position];
	   			        	
	   		    		setDisplayValues(uc.pinNumber, uc.numberToCall.trim());
	   		    		
	   		    		ipadioApp.setCurrentChannelId(uc.id);
	   		    	}		    
	   	        }
	
	   	        @Override
	   	        public void onNothingSelected(AdapterView<?> parentView) {
	   	        	
	   	        }
	
	   	   });
        	
        } else {
        	spChannel.setVisibility(View.GONE);
        }
        
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// PHONE_TYPE_NONE means the device has no telephony radio, so the call button and the "you
    	// will be calling" line are hidden.
    	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
    		phoneMode = false;
    		ImageView callButton = (ImageView) findViewById(R.id.ivPhonecastCall);
    		callButton.setVisibility(View.GONE);
    		
    		tvPhoneNumber.setVisibility(View.GONE);
    	}
        
		// Fills the views from the current channel whether or not the spinner is shown.
		setDisplayValues(ipadioApp.currentChannel().pinNumber, ipadioApp.currentChannel().numberToCall.trim());

		
    }
	
	private void setDisplayValues(String pin, String phoneNumber){
		tvPhonecastPin.setText(pin);
		tvPhoneNumber.setText("When you make a phonecast to ipadio you will be calling " + phoneNumber);
		
		// Without a phone, the number is placed between two string resources in the first line,
		// because tvPhoneNumber is hidden.
		if(!phoneMode){
            Resources res = getResources();
            tvPhonecastLine1.setText(res.getString(R.string.phonecast_textline1part1) + " " + phoneNumber + " " + res.getString(R.string.phonecast_textline1part2));
		}
	}
	

    public void butPhonecast(View view) {
    	
        // Joins the number and the PIN with a comma, which acts as a dialing pause in a tel URI;
        // for example "0123" and "4567" become "0123,4567".
        String phonenumber = ipadioApp.currentChannel().numberToCall.trim() + "," + ipadioApp.currentChannel().pinNumber.trim();
        String encodedPhonenumber = phonenumber;
        
        Boolean autoPin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autopin", false);

        // With the autopin preference on, the whole string is URL-encoded, so the comma becomes
        // %2C; with it off, only the number is dialed and the PIN is left out.
        if(autoPin){
        	try {
                encodedPhonenumber = URLEncoder.encode(phonenumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On this exception the unencoded string is kept and dialed.
                e.printStackTrace();
            }
        }else{
        	encodedPhonenumber = ipadioApp.currentChannel().numberToCall.trim();
        }
        Log.i("Encoded Phone Number", encodedPhonenumber);
    	// ACTION_CALL starts the call directly rather than opening the dialer, and finish() then
    	// closes this screen.
    	Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+encodedPhonenumber));
        startActivity(callIntent);
    	
        finish();
    }
}
