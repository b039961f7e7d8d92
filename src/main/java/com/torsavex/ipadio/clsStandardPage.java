/*
 * Base activity for pages with a shared footer showing connection state, pending uploads and
 * navigation buttons. onCreate sends users with no loaded user to the splash loader; otherwise it
 * finds the footer views and wires the buttons through footerDisplay. onResume forces a redraw and
 * starts refreshFooterInfo, which redraws only when ipadioApp.footerDataChange is set and then
 * reposts itself every 2 seconds. onPause cancels the pending repost to stop the loop.
 */
package com.torsavex.ipadio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class clsStandardPage extends Activity {

	ImageView ivfootermenu;
    ImageView ivSettings;
	TextView tvfooterstatus;
	ImageView ivfooterstatus;     
    ImageView ivFooterUploadNo;
    
    private Handler handler = new Handler();
	/**
	 * Navigation handlers compare the current activity's class name with these, ignoring case;
	 * screens with either name stay open when the user navigates away.
	 */
	final static String HOME_SCREEN_NAME = "com.torsavex.ipadio.ipadioHome";
	final static String UPLOAD_SCREEN_NAME = "com.torsavex.ipadio.infoOTHER";
    
    /**
     * Re-enters refreshFooterInfo, which schedules this runnable again, forming a 2-second polling
     * loop.
     */
    private Runnable notification = new Runnable(){
        public void run() {
        	refreshFooterInfo();
        }
    };		
    
    
	@Override
	public void onResume() {
		super.onResume();
		// Setting the flag makes the next refresh redraw even if no data changed while the page
		// was hidden.
		ipadioApp.footerDataChange = true;
		refreshFooterInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the pending repost so the polling loop stops while the page is not visible.
		this.handler.removeCallbacks(this.notification);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user loaded, the page is replaced by the splash loader and finished so it cannot
        // be returned to.
        if (ipadioApp.iu != null) {
	        tvfooterstatus = (TextView) findViewById(R.id.tvfooterstatus);
	        ivfooterstatus = (ImageView) findViewById(R.id.ivfooterstatus);
	        ivFooterUploadNo = (ImageView) findViewById(R.id.ivFooterUploadNo);
	        ivfootermenu = (ImageView) findViewById(R.id.ivfootermenu);
	        footerDisplay(this);
        } else {
			Intent intent = new Intent();
			intent.setClass(this, splashscreenloader.class);
			startActivity(intent);
			this.finish();        	
        }
    }	
	
	/**
	 * Works on any Activity passed in, not only this one, so another screen with the same footer
	 * ids can wire its buttons here. Connectivity is checked first.
	 */
	public void footerDisplay(final Activity contextIn) {
        // footer print
		ConnectionChangeReceiver.checkConnectivity(contextIn);
		ImageView ivfootermenu = (ImageView)contextIn.findViewById(R.id.ivfootermenu);
		ivfootermenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent();
                intent.setClass(contextIn, broadcasts.class);
                contextIn.startActivity(intent);
                // Every screen except home and upload finishes after opening the target, so those
                // two stay on the back stack.
                if (!contextIn.getClass().getName().equalsIgnoreCase(HOME_SCREEN_NAME) && !contextIn.getClass().getName().equalsIgnoreCase(UPLOAD_SCREEN_NAME)) {
                	contextIn.finish();
                }
			}
		});
		
		ImageView ivSettings = (ImageView)contextIn.findViewById(R.id.ivSettings);
		ivSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent();
                intent.setClass(contextIn, settings.class);
                contextIn.startActivity(intent);
                if (!contextIn.getClass().getName().equalsIgnoreCase(HOME_SCREEN_NAME) && !contextIn.getClass().getName().equalsIgnoreCase(UPLOAD_SCREEN_NAME)) {
                	contextIn.finish();
                }
			}
		});		
		
		ImageView ivfooterhome = (ImageView)contextIn.findViewById(R.id.ivfooterhome);
		ivfooterhome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent();
                intent.setClass(contextIn, ipadioHome.class);
                contextIn.startActivity(intent);
                if (!contextIn.getClass().getName().equalsIgnoreCase(HOME_SCREEN_NAME) && !contextIn.getClass().getName().equalsIgnoreCase(UPLOAD_SCREEN_NAME)) {
                	contextIn.finish();
                }
			}
		});
		
		ImageView ivheaderfooter = (ImageView)contextIn.findViewById(R.id.ivheaderfooter);
		// Not every page layout has an info button.
		if (ivheaderfooter != null) {
			ivheaderfooter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(contextIn, info.class);
					// The info screen receives the calling class name as "referral"; this handler
					// never finishes the current screen.
					intent.putExtra("referral", contextIn.getClass().getName());
					contextIn.startActivity(intent);
					if (!contextIn.getClass().getName().equalsIgnoreCase(HOME_SCREEN_NAME)) {
						if (!contextIn.getClass().getName().equalsIgnoreCase(UPLOAD_SCREEN_NAME)) {
						}
					}
				}
			});
		}
	}
	
	/**
	 * Skips the redraw unless the shared flag is set, and clears the flag before redrawing so each
	 * change is drawn once.
	 */
	void refreshFooterInfo() {
        if (ipadioApp.footerDataChange) {
            ipadioApp.footerDataChange = false;
            Log.i("Footer", "Refresh Data");
	        if (tvfooterstatus != null) {
				tvfooterstatus.setText(ipadioApp._connectionName);
				// Speed 3 gives green, 2 orange, and any other value red.
				if (ipadioApp._connectionSpeed == 3) {
			        ivfooterstatus.setImageResource(R.drawable.footerconnectiongreen);
				} else if (ipadioApp._connectionSpeed == 2) {
					ivfooterstatus.setImageResource(R.drawable.footerconnectionorange);
				} else {
					ivfooterstatus.setImageResource(R.drawable.footerconnectionred);
				}
				if (ivFooterUploadNo != null) {
					// For 12 uploads the icon is shown with the description "12 uploads"; zero or
					// a negative count hides it.
					if ( ipadioApp._noUploads > 0 ) {
						ivFooterUploadNo.setVisibility(View.VISIBLE);
						if (ipadioApp._noUploads > 1) {
							ivFooterUploadNo.setContentDescription(ipadioApp._noUploads  + " uploads");
						} else {
							ivFooterUploadNo.setContentDescription(ipadioApp._noUploads  + " upload");
						}
						switch (ipadioApp._noUploads) {
					        case 1:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads1);
					        	break;
					        case 2:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads2);
					        	break;
					        case 3:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads3);
					        	break;
					        case 4:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads4);
					        	break;
					        case 5:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads5);
					        	break;
					        case 6:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads6);
					        	break;
					        case 7:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads7);
					        	break;
					        case 8:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads8);
					        	break;
					        // One to eight have their own images; nine or more all use the nine
					        // image.
					        default:
					        	ivFooterUploadNo.setImageResource(R.drawable.footeruploads9);
						}			
					} else {
						ivFooterUploadNo.setVisibility(View.INVISIBLE);
					}
				}
				if (ivfootermenu != null) {
					Log.i("FooterInfo", "Background service: " + ipadioApp._isBackgroundServiceRunning);
	        	    // Posted to the view's queue so the background drawable is handled after the
	        	    // view is laid out.
	        	    ivfootermenu.post(new Runnable() {
	        	        public void run() {
	        	    		AnimationDrawable frameAnimation = (AnimationDrawable)ivfootermenu.getBackground();
	        				if (ipadioApp._isBackgroundServiceRunning) {
	        	    			frameAnimation.start();
	        				} else {
	        					frameAnimation.stop();
	        					// Clearing and reloading the background resets the animation to
	        					// its first frame.
	        					ivfootermenu.setBackgroundDrawable(null);
	        					ivfootermenu.setBackgroundResource(R.layout.footeruploadanimationlist);
	        				}
	        	        }
	        	    }); 			
				}
			}
        }
        // Rescheduling depends only on the status view existing, so polling continues even when no
        // redraw happened.
        if (tvfooterstatus != null) {
            this.handler.postDelayed(notification, 2000);
        }
	}
}
