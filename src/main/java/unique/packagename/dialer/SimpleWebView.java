/*
 * Shows a web page in the activity, with the address and options passed as intent extras. Callers
 * fill the extras with the static setters before starting the activity. Zooming and the
 * registered-user scope both default to true when their extras are absent. JavaScript is enabled,
 * text is drawn at the smallest size, and links open inside the same view.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class SimpleWebView extends VippieActionBarActivity{

    private static final String EXTRA_URI = "extra_uri";
    private static final String EXTRA_ZOOMING = "extra_zooming";
    private static final String EXTRA_IS_SCOPE_OF_REGISTERED_USER="extra_scope_of_registered_user";

    /**
     * Each setter only writes an extra on the intent, so call them before startActivity; later
     * changes have no effect.
     */
    public static void setWebViewUri(Intent intent,String uri){
        intent.putExtra(EXTRA_URI,uri);
    }

    public static void setWebZoomingForce(Intent intent, boolean shouldZooming) {
        intent.putExtra(EXTRA_ZOOMING,shouldZooming);
    }

    public static void setIsScopeOfRegisteredUser(Intent intent, boolean state){
        intent.putExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER,state);
    }

     @Override
     public void onCreate(Bundle savedInstanceState){
         super.onCreate(savedInstanceState);
         setContentView(R.layout.web_view);
         // Without the extra this is null, and loadUrl receives null.
         String uri = getIntent().getStringExtra(EXTRA_URI);
         // A missing zoom extra means zoom support and the built-in controls are both on.
         boolean shouldZooming  = getIntent().getBooleanExtra(EXTRA_ZOOMING,true);

         WebView openWebView = (WebView) findViewById(R.id.web_view_screen);
         openWebView.getSettings().setJavaScriptEnabled(true);
         openWebView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
         openWebView.getSettings().setSupportZoom(shouldZooming);
         openWebView.getSettings().setBuiltInZoomControls(shouldZooming);

         openWebView.setWebViewClient(provideCustomWebViewClient());
         openWebView.loadUrl(uri);

    }

    private WebViewClient provideCustomWebViewClient(){
        return new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,String url){
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        };
    }

    @Override
    public String getName(){return null;}

    @Override
    public boolean isActivityInScopeOfRegisteredUser(){

        //EXTRA_IS_SCOPE_OF_REGISTERED_USER this intent extras may by not passed,
        // so the default is TRUE
         return getIntent().getBooleanExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER,true);
     }



}
