/*
 * Shows an ad landing page in a WebView and hands off links that should leave it. The URL comes
 * from the launching Intent's "url" extra. Ordinary web links keep loading inside the view, while
 * app links and non-web schemes open elsewhere and close the activity. A splash delegate from
 * AdManager, when present, is told before creation, on back press and whenever the page is left.
 */
package com.seldafen.ads.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.seldafen.ads.R;
import com.seldafen.ads.common.AdManager;
import com.seldafen.ads.splash.SplashActivityDelegate;
import com.seldafen.ads.utils.SLog;
import com.seldafen.ads.utils.Utils;

public class WebActivity extends AppCompatActivity {

  private static final String TAG = "WebActivity";
  private WebView mWebView;
  private ImageView backButton;
  private String origUrl;
  private boolean isFinished;
  private SplashActivityDelegate splashActivityDelegate;

  private boolean isAppScheme(String url) {
    if (!TextUtils.isEmpty(url)) {
      String destUrl = url.toLowerCase();
      if (!(destUrl.startsWith("http://") || destUrl.startsWith("https://") || destUrl.startsWith("ftp://"))) {
        return true;
      }

    }
    return false;
  }

  @Override
  public void onBackPressed() {
    // super runs first, so the activity is already finishing when the delegate hears about it.
    super.onBackPressed();
    if(splashActivityDelegate!=null){
      splashActivityDelegate.onBackPressed();
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.djt_landing_page);

    Bundle extras = getIntent().getExtras();
    splashActivityDelegate = AdManager.getInstance().getSplashActivityDelegate();
    if(splashActivityDelegate != null){
      // The delegate sees the raw extras before the URL is read from them.
      splashActivityDelegate.onBeforeCreate(extras);
    }
    origUrl = extras.getString("url");
    mWebView = findViewById(R.id.ad_webview);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setBlockNetworkImage(false);
    mWebView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        SLog.d(TAG, "shouldOverrideUrlLoading url:" + url);
        // Once a handoff has happened, every later navigation is swallowed, so nothing more loads
        // while the activity closes.
        if (isFinished) {
          return true;
        }

        if (Utils.checkApplink(url)) {
          Utils.launchAppDetail(WebActivity.this,url);
          isFinished=true;
          if(splashActivityDelegate!=null){
            splashActivityDelegate.onDestroy();
          }
        }else if (isAppScheme(url)) {
          isFinished = true;
          try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            WebActivity.this.startActivity(intent);
          } catch (Exception ex) {
            ex.printStackTrace();
            // If no activity handles the scheme, the original landing URL is offered to a browser
            // instead.
            try {
              Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(origUrl));
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              WebActivity.this.startActivity(intent);
            } catch (Exception ee) {
              ee.printStackTrace();
            }
          }
          if(splashActivityDelegate!=null){
            splashActivityDelegate.onDestroy();
          }
        }else{
          // Returning true after loadUrl keeps navigation inside this WebView rather than the
          // system browser.
          view.loadUrl(url);
          return true;
        }
        // Both handoff branches reach this line, so the landing page closes once the app or
        // external link has been opened.
        WebActivity.this.finish();
        return true;
      }
    });

    backButton = findViewById(R.id.ad_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(splashActivityDelegate!=null){
          splashActivityDelegate.onDestroy();
        }
        WebActivity.this.finish();
      }
    });

    mWebView.loadUrl(origUrl);

  }
}
