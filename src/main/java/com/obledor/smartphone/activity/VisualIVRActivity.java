/*
 * Shows a web page, whose address comes from the "UrlStr" extra, in a WebView under a navigation
 * bar titled "Visual IVR". JavaScript, geolocation and multiple windows are enabled, links open
 * inside the same view, and page console messages go to the debug log. The bar's left button and
 * the back key share one path: normal back when other activities lie below in the task, otherwise
 * the main menu.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

public class VisualIVRActivity extends BaseActivity {

    private static final String EXTRA_URL_STR = "UrlStr";
    NavigationBar nb; 

    /**
     * Only builds the Intent carrying the address; the caller must start it.
     */
    public static Intent actionVisualIVR(Context context, String urlStr) {
        Intent iVisualIVR = new Intent(context, VisualIVRActivity.class);
        iVisualIVR.putExtra(EXTRA_URL_STR, urlStr);

        return iVisualIVR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	Preferences.getPreferences(this.getApplication());
        
        String urlStr = this.getIntent().getStringExtra(EXTRA_URL_STR) ;
        
        // The no-title feature has to be requested before setContentView adds content, or the
        // window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.visual_ivr);       
        
        LinearLayout vl = (LinearLayout) findViewById(R.id.visual_ivr);
        
        nb = new NavigationBar(this);
		nb.setManualScale(1f);

		setMessageTitle();
		
		NavigationBar.NavigationBarListener myListener = new NavigationBar.NavigationBarListener() {

			public void OnNavigationButtonClick(int which) {
				if(which == NavigationBar.NAVIGATION_BUTTON_LEFT){
					onBackPressed();
				}
			}
		};

		nb.setNavigationBarListener(myListener);
		
		// Index 0 makes the bar the first child of the layout, so it sits above the WebView.
		vl.addView(nb,0);		
        
                
        WebView wv = (WebView) findViewById(R.id.wv_visual_ivr);
        
        WebSettings webSettings = wv.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	
    	
    	webSettings.setGeolocationEnabled(true);
    	webSettings.setSupportMultipleWindows(true);
 
    	wv.setWebChromeClient(new WebChromeClient(){
    	 
    		public void onReceivedTitle(WebView view, String title) {
    			VisualIVRActivity.this.getWindow().setTitle(title); //Set Activity title to page title.
    		}
    		
    		// Returning true marks the message as handled, so it is reported only through this log
    		// tag.
    		public boolean onConsoleMessage(ConsoleMessage cm) {
    		    Log.d("Com4Com: VisualIVRLog:", cm.message()+" -- From line "
    		                         + cm.lineNumber() + " of "
    		                         + cm.sourceId() );
    		    return true;
    		}
    		
    	});
    	wv.setWebViewClient(
    		new WebViewClient(){
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				view.loadUrl(url);
    				// The URL is loaded here, inside this view, so true keeps the WebView from
    				// loading it a second time.
    				return true;
    			}
    		}
    	);
    	
    	wv.loadUrl( urlStr );

    }
    
    
    private void setMessageTitle(){
    	
        String titleStr = "Visual IVR"; 
		nb.setBarTitle(titleStr);
	
    	
    }    
    
    @Override
    public void onBackPressed() {
        // If we are not the root then just go to the previous activity.
        if (! VisualIVRActivity.this.isTaskRoot()) {
            super.onBackPressed();
            return;
        }

        // As task root there is no previous screen, so the main menu is opened and this screen
        // closed instead of leaving the app.
        MainMenuActivity.actionMainMenu(this);
        finish();
    }    


    @Override
    public void onResume() {
        super.onResume();
    }

}
