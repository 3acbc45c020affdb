/*
 * Shows a web page from the EXTRA_URL_STR extra in a WebView under a navigation bar titled
 * "Com4Com Web", with back and home buttons. JavaScript and multiple windows are enabled, links
 * load in the same view, and console messages are written to the debug log. Both bar buttons and
 * the back key open the main menu and close this screen.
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

public class WebViewActivity extends BaseActivity {

	public static final String EXTRA_URL_STR = "UrlStr";
    NavigationBar nb; 

    /**
     * Builds but does not start the Intent. EXTRA_URL_STR is public, so callers can also set the
     * address on an Intent of their own.
     */
    public static Intent actionWebView(Context context, String urlStr) {
        Intent iWebView = new Intent(context, WebViewActivity.class);
        iWebView.putExtra(EXTRA_URL_STR, urlStr);

        return iWebView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	Preferences.getPreferences(this.getApplication());
        
        String urlStr = this.getIntent().getStringExtra(EXTRA_URL_STR) ;
        
        // Must come before setContentView, since window features are fixed once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_view);       
        
        LinearLayout vl = (LinearLayout) findViewById(R.id.web_view);
        
        nb = new NavigationBar(this);
		nb.setManualScale(1f);
		
		nb.setLeftBarButton( this.getResources().getString(R.string.back) );
		nb.setRightBarButton( this.getResources().getString(R.string.home_action) );

		setTheTitle();
		
		NavigationBar.NavigationBarListener myListener = new NavigationBar.NavigationBarListener() {

			public void OnNavigationButtonClick(int which) {
				if(which == NavigationBar.NAVIGATION_BUTTON_LEFT){
					onBackPressed();
				}
				// The home button takes the same path as back, because onBackPressed already goes
				// to the main menu.
				if(which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onBackPressed();
				}
			}
		};

		nb.setNavigationBarListener(myListener);
		
		vl.addView(nb,0);		
        
		
        WebView wv = (WebView) findViewById(R.id.wv_main);
        
        WebSettings webSettings = wv.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setSupportMultipleWindows(true);
 
    	wv.setWebChromeClient(new WebChromeClient(){
    	 
    		public void onReceivedTitle(WebView view, String title) {
    			WebViewActivity.this.getWindow().setTitle(title); //Set Activity title to page title.
    		}    		
    		
    		public boolean onConsoleMessage(ConsoleMessage cm) {
    		    Log.d("Com4Com: WebViewLog:", cm.message()+" -- From line "
    		                         + cm.lineNumber() + " of "
    		                         + cm.sourceId() );
    		    return true;
    		}
    		
    	});
    	wv.setWebViewClient(
    		new WebViewClient(){
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				view.loadUrl(url);
    				// The URL is loaded here, inside this WebView, so true keeps it from loading
    				// twice.
    				return true;
    			}
    		}
    	);
    	
    	wv.loadUrl( urlStr );

    }
    
    private void setTheTitle(){
	
        String titleStr = "Com4Com Web"; 
		nb.setBarTitle(titleStr);
	
    	
    }    
    
    @Override
    public void onBackPressed() {

        MainMenuActivity.actionMainMenu(this);
        finish();
    }    


    @Override
    public void onResume() {
        super.onResume();
    }

}
