/*
 * Shows a web page or an HTML string inside a fragment, with zoom, JavaScript, mail links and
 * store-link handling. Static factories put the page address, titles, text and flags into the
 * argument bundle, and onCreate copies them into fields. onCreateView builds and configures the
 * WebView; onResume loads the page, sets up the action bar and registers the fragment with the
 * FeedProxy singleton, and onPause undoes that registration. When the proxy reports a downloaded
 * .html or .htm file, update hands it to the UI thread, which shows it from the cache directory.
 * UrlOverrideWebViewClient decides which links leave the WebView, hides the progress view after
 * each page and replaces a failed page with an error message.
 */
package de.evveza.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mg.framework.talnelio.domain.FeedAuth;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.WeatherImage;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.WebViewActivity;
import de.evveza.tools.DeveloperCodeTool;
import de.evveza.tools.StoreTools;
import de.evveza.ui.views.ObservableWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the FeedProxy can push finished downloads into update; the fragment is
 * registered only between onResume and onPause.
 */
public class WebViewFragment extends Fragment implements Observer {

    private ObservableWebView webview;
    /**
     * Remote page address and the source of baseUrl; either this, content, or both may be set.
     */
    private String url;
    /**
     * Raw HTML shown by load; if url is also set, both loads are issued, this one last.
     */
    private String content;
    private String subtitle;
    private String title;
    private View v;
    /**
     * The url up to, but not including, its last '/'; used to build the fallback address for
     * cached files.
     */
    private String baseUrl;
    /**
     * Name, without directories, of the last HTML file the proxy reported; written on the proxy's
     * thread and read on the UI thread in loadFromFile.
     */
    private String cacheName;
    private String additionalText;
    /**
     * Defaults to true and stays so unless newInstanceWithExplicitTitle stores a value.
     */
    private boolean hideAd = true;
    private SlideInformation slideInformation;
    /**
     * Address loaded once after the next finished page, then cleared.
     */
    private String jump = null;

    /**
     * Content variant: with no url, load only renders the given HTML. Null values are left out of
     * the bundle, so the matching field stays null in onCreate.
     */
    public static WebViewFragment newContentInstance(String title, String content) {
        WebViewFragment ret = new WebViewFragment();
        Bundle bdl = new Bundle();
        if (title != null) {
            bdl.putString("alertspro.webfragmenttitle", title);
        }

        if (content != null) {
            bdl.putString("alertspro.webfragmentcontent", content);
        }

        bdl.putBoolean("alertspro.webfragmentbackstack", false);

        ret.setArguments(bdl);
        return ret;
    }

    /**
     * Shortcut with no additional text and with the back stack flag false.
     */
    public static WebViewFragment newInstance(String url, String subtitle) {
        return newInstance(url, subtitle, null, false);
    }

    public static WebViewFragment newInstance(String url, String subtitle, String additionalText) {
        return newInstance(url, subtitle, additionalText, false);
    }

    /**
     * Null arguments are not stored, so onCreate keeps the field's default for them.
     */
    public static WebViewFragment newInstance(String url, String subtitle, String additionalText, boolean backstack) {
        WebViewFragment ret = new WebViewFragment();
        Bundle bdl = new Bundle();
        if (url != null) {
            bdl.putString("alertspro.webfragment.url", url);
        }

        if (subtitle != null) {
            bdl.putString("alertspro.webfragment.subtitle", subtitle);
        }

        if (additionalText != null) {
            bdl.putString("alertspro.webfragmentadditionaltext", additionalText);
        }

        bdl.putBoolean("alertspro.webfragmentbackstack", backstack);

        ret.setArguments(bdl);
        return ret;
    }

    /**
     * The only factory that sets hideAd and slideInformation. A null slideInformation is stored
     * and read back as null, which onCreateView treats like NoSlideInformation.
     */
    public static WebViewFragment newInstanceWithExplicitTitle(String gotoSite, String title, String subtitle, boolean hideAd, SlideInformation slideInformation) {

        WebViewFragment ret = new WebViewFragment();
        Bundle bdl = new Bundle();
        if (gotoSite != null) {
            bdl.putString("alertspro.webfragment.url", gotoSite);
        }

        if (title != null) {
            bdl.putString("alertspro.webfragmenttitle", title);
        }

        if (subtitle != null) {
            bdl.putString("alertspro.webfragment.subtitle", subtitle);
        }

        bdl.putBoolean("alertspro.webfragmenthidead", hideAd);

        bdl.putSerializable("alertspro.webfragmentshowslideinformation", slideInformation);
        ret.setArguments(bdl);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent if the fragment was built without a factory; all fields then keep
        // their defaults.
        Bundle bdl = getArguments();
        if (bdl != null) {
            if (bdl.containsKey("alertspro.webfragment.url")) {
                url = bdl.getString("alertspro.webfragment.url");
            }

            if (bdl.containsKey("alertspro.webfragment.subtitle")) {
                subtitle = bdl.getString("alertspro.webfragment.subtitle");
            }

            if (bdl.containsKey("alertspro.webfragmentadditionaltext")) {
                additionalText = bdl.getString("alertspro.webfragmentadditionaltext");
            }

            if (bdl.containsKey("alertspro.webfragmentbackstack")) {
                bdl.getBoolean("alertspro.webfragmentbackstack");
            }

            if (bdl.containsKey("alertspro.webfragmenttitle")) {
                title = bdl.getString("alertspro.webfragmenttitle");
            }

            if (bdl.containsKey("alertspro.webfragmentcontent")) {
                content = bdl.getString("alertspro.webfragmentcontent");
            }

            if (bdl.containsKey("alertspro.webfragmenthidead")) {
                hideAd = bdl.getBoolean("alertspro.webfragmenthidead");
            }

            if (bdl.containsKey("alertspro.webfragmentshowslideinformation")) {
                slideInformation = (SlideInformation) bdl.getSerializable("alertspro.webfragmentshowslideinformation");
            }
        }
    }

    /**
     * Lets the host ask whether ads should be hidden; true unless the arguments said otherwise.
     */
    public boolean getHideAd() {
        return hideAd;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The up arrow pops this fragment off the activity's back stack instead of finishing
            // the activity.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
        v = inflater.inflate(R.layout.fragment_web_view, container, false);

        if (v != null) {
            //WebView
            webview = (ObservableWebView) v.findViewById(R.id.wv);
            if (webview != null) {
                webview.setWebChromeClient(new WebChromeClient());
                if (url != null) {
                    // Example: for a url of a/b/page.html the last '/' is at index 3, so baseUrl
                    // becomes a/b; a url without any '/' is used whole.
                    int slashIndex = url.lastIndexOf('/');
                    if (slashIndex != -1) {
                        baseUrl = url.substring(0, slashIndex);
                    } else {
                        baseUrl = url;
                    }
                }
            }

            // Settings are applied here, before any load; loading only starts later, from
            // onResume.
            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            enablePlugins(getWebSettings(webview.getSettings()));
            webview.setWebViewClient(new UrlOverrideWebViewClient());

            if (additionalText != null) {
                setAdditionalText(additionalText);
            }

            // The banner is wired only for a real slide value, and it appears once the page is
            // scrolled down.
            if (slideInformation != null && slideInformation != SlideInformation.NoSlideInformation) {
                final View slideInInformationContainer = v.findViewById(R.id.slide_in_information);
                if (slideInInformationContainer != null) {
                    initSlideInInformation(slideInInformationContainer);

                    final TextView infoTextView = (TextView) slideInInformationContainer.findViewById(R.id.info_text);
                    final View slideInInformation = slideInInformationContainer.findViewById(R.id.slide_in_button);
                    // Only OpenWarnCard gets a text and a click action; any other value leaves the
                    // banner without them.
                    switch (slideInformation) {
                        case OpenWarnCard:
                            if (infoTextView != null) {
                                infoTextView.setText(getString(R.string.citizenweatherobservers_open_warn_card));
                            }
                            if (slideInInformation != null) {
                                slideInInformation.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "webview", "Open WarnMap via Banner in SWR");
                                        final MainActivity main = (MainActivity) getActivity();
                                        // Casts the host to MainActivity, so this banner action
                                        // works only inside that activity.
                                        main.openFragment(StoreTools.getTheWarnMapsFragment(main), true);
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        }
        return v;
    }

    /**
     * Turns on zoom, JavaScript and file access, and returns the same object so the call can feed
     * straight into enablePlugins.
     */
    private WebSettings getWebSettings(WebSettings broSettings) {
        broSettings.setSupportZoom(true);
        broSettings.setJavaScriptEnabled(true);
        broSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On-screen zoom buttons show only on API 11 to 17; from JELLY_BEAN_MR2 on they are
            // hidden while pinch zoom stays on. Below HONEYCOMB the setter is not called at all.
            broSettings.setDisplayZoomControls((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2));
        }
        broSettings.setAllowFileAccess(true);

        return broSettings;
    }

    /**
     * Enable plugins function like flash
     *
     * @param settings object from native Browser
     */
    private void enablePlugins(WebSettings settings) {
        // The setter is looked up by reflection at run time. If the platform lacks it, or the call
        // throws, the error is logged and the WebView runs without plugins.
        try {
            WebSettings.PluginState plugState = WebSettings.PluginState.ON;
            Method settingsSetPluginState = WebSettings.class.getMethod("setPluginState", WebSettings.PluginState.class);
            settingsSetPluginState.invoke(settings, plugState);
        } catch (NoSuchMethodException e) {
            Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
        } catch (NoClassDefFoundError e) {
            Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
        } catch (InvocationTargetException e) {
            Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
        } catch (IllegalAccessException e) {
            Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Called from goOn on every resume, so the page is reloaded each time the fragment comes back
     * to the front.
     */
    private void load() {
        if (webview != null) {
            if (url != null) {
                webview.loadUrl(url);
            }
            if (content != null) {
                // Given as it is (not as a data URL, where '#' and '%' would cut or change it), read as UTF-8.
                webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Objects of any other type sent by the proxy are ignored.
        if (data instanceof WeatherImage) {
            WeatherImage result = (WeatherImage) data;
            if (result.getFilename().endsWith(".html") || result.getFilename().endsWith(".htm")) {
                // the downloaded file in the cache; the proxy reports from its download thread
                cacheName = new File(result.getFilename()).getName();
                // WebView calls must run on the UI thread, not on the proxy's thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The second argument is the fallback address for loadFromFile: with
                        // baseUrl a/b and cacheName page.html it is a/b/page.html.
                        loadFromFile(getActivity().getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar + cacheName, baseUrl + File.separatorChar + cacheName);
                    }
                });
            } else {
                // Stylesheets are only logged; the page that uses them is shown when its HTML file
                // arrives.
                if (result.getFilename().endsWith(".css")) {
                    Log.v("WebViewFragment", "CSS loaded " + result.getFilename());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress view and starts loading before the proxy is registered.
        goOn();
        // Restarts JavaScript timers; WebView timers apply to every WebView in the process.
        webview.resumeTimers();

        // Points the shared proxy's downloads at the app cache directory, the same directory that
        // update and loadFromFile read from, and makes this fragment its observer.
        FeedProxy feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(getActivity().getApplicationContext()));
        feedProxy.setCacheDir(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        feedProxy.setObserver(this);

            /*
        Use the Toolbar in the WebViewActivity
             */
        Toolbar mActionBarToolbar = (Toolbar) v.findViewById(R.id.toolbar_actionbar);

        // Only WebViewActivity hosts get the fragment's own toolbar as their action bar; other
        // hosts keep theirs.
        if (mActionBarToolbar != null) {
            if (getActivity() instanceof WebViewActivity) {
                ((WebViewActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
                mActionBarToolbar.setVisibility(View.VISIBLE);
            }
        }

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A null title leaves the current title in place, but the subtitle is always set,
                // so a null subtitle clears it.
                if (title != null) {
                    actionBar.setTitle(title);
                }
                actionBar.setSubtitle(subtitle);
            }
        }
    }

    /**
     * Removes the observer that onResume registered, so the proxy stops calling update while the
     * fragment is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the fragment again
        FeedProxy.getInstance(new AlertsProUrlBuilder(getActivity().getApplicationContext())).removeObserver(this);
    }

    /**
     * The progress view shown here is hidden again by setProgress(false) in onPageFinished or
     * onReceivedError.
     */
    private void goOn() {
        if (v != null) {
            View viewprogress = v.findViewById(R.id.progress);
            if (viewprogress != null) {
                viewprogress.setVisibility(View.VISIBLE);
            }
        }
        load();
    }

    /**
     * Returns true when a WebView history step was taken. It returns false when there is no
     * earlier page or no WebView yet, so the caller can handle back itself.
     */
    public boolean goBackIfYouCan() {
        boolean wentBack;
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            wentBack = true;
        } else {
            wentBack = false;
        }
        return wentBack;
    }

    /**
     * Shows the text below the page and attaches a DeveloperCodeTool to the same TextView.
     */
    private void setAdditionalText(String s) {
        final TextView tv = (TextView) v.findViewById(R.id.additional_text);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(s);
            new DeveloperCodeTool(getActivity(), tv);
        }
    }

    /**
     * Reads the file named by cacheName from the cache directory; fullCacheName is used only in
     * the log. If the file is missing, url is loaded from the network instead.
     */
    private void loadFromFile(String fullCacheName, String url) {
        File file = new File(getActivity().getApplicationContext().getCacheDir().getAbsolutePath(), cacheName);

        try {
            StringBuilder body = FeedAuth.inputStreamToString(new FileInputStream(file));
            Log.v("WebViewFragment", "Read from cache " + fullCacheName);
            Log.v("WebViewFragment", body.toString());
            // Loaded with a null base URL, so relative links in the cached page are not resolved
            // against baseUrl.
            webview.loadDataWithBaseURL(null, body.toString(), "text/html", "utf-8", null);
        } catch (FileNotFoundException e) {
            webview.loadUrl(url);
        }
    }

    /**
     * Builds both 800 ms animations once and lets scroll events pick one. If an animation fails to
     * load, showSlideInformation does nothing for that direction.
     */
    private void initSlideInInformation(final View slideInformationContainer) {
        final Animation anIn = AnimationUtils.loadAnimation(slideInformationContainer.getContext(), R.anim.slide_in_bottom);
        if (anIn != null) {
            anIn.setDuration(800);
            anIn.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        final Animation anOut = AnimationUtils.loadAnimation(slideInformationContainer.getContext(), R.anim.slide_out_bottom);
        if (anOut != null) {
            anOut.setDuration(800);
            anOut.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        webview.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // Any vertical offset above zero shows the banner; scrolling back to the very top
                // hides it.
                if (t > 0) {
                    showSlideInformation(true, slideInformationContainer, anIn);
                } else {
                    showSlideInformation(false, slideInformationContainer, anOut);
                }
            }
        });
    }

    /**
     * Acts only on a change of state: showing needs an INVISIBLE container and hiding a VISIBLE
     * one, so the many scroll events in between do not restart the animation. A container that is
     * GONE is never shown.
     */
    private void showSlideInformation(boolean show, final View slideInformationContainer, Animation an) {
        if (slideInformationContainer != null && an != null) {
            if (show && slideInformationContainer.getVisibility() == View.INVISIBLE) {
                slideInformationContainer.setVisibility(View.VISIBLE);
                // After the container has slid in, the image inside it gets a zoom animation.
                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        final View image = slideInformationContainer.findViewById(R.id.slide_in_image);
                        if (image != null) {
                            Animation anImage = AnimationUtils.loadAnimation(image.getContext(), R.anim.zoom_in);
                            anImage.setInterpolator(new AccelerateDecelerateInterpolator());
                            image.startAnimation(anImage);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                slideInformationContainer.startAnimation(an);
            } else if (!show && slideInformationContainer.getVisibility() == View.VISIBLE) {
                slideInformationContainer.setVisibility(View.INVISIBLE);
                slideInformationContainer.startAnimation(an);
            }
        }
    }

    /**
     * Stored as a Serializable in the arguments bundle.
     */
    public enum SlideInformation {
        NoSlideInformation, OpenWarnCard
    }

    /**
     * Decides for each link whether the WebView follows it (false) or the fragment handles it
     * (true).
     */
    private class UrlOverrideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A mailto link becomes a send intent built from its parts; the page is then reloaded
            // and the link itself is not followed.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
                }

                view.reload();
                return true;
            } else if (url.contains("closeWindow")) {
                Log.v("WebViewFragment", "shouldOverrideUrlLoading CLOSE " + url);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                // If replaceMarketLink rewrites the URL, the result is opened outside the app (if no
                // app handles it, it is only logged). An unchanged URL is left to the WebView by
                // returning false.
                String newUrl = StoreTools.replaceMarketLink(url);
                if (!url.equals(newUrl)) {
                    Log.v("WebViewFragment", "shouldOverrideUrlLoading REDIRECT " + newUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("WebViewFragment", e.getClass().getSimpleName(), e);
                    }
                } else {
                    Log.v("WebViewFragment", "shouldOverrideUrlLoading GOTO " + url);
                    return false;
                }
            }

            return true;
        }

        /**
         * The message/rfc822 type limits the chooser to apps that handle mail.
         */
        public Intent newEmailIntent(String address, String subject, String body, String cc) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc);
            intent.setType("message/rfc822");
            return intent;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs before the progress view is hidden, so the queued address starts loading
            // straight after the finished page.
            if (jump != null) {
                view.loadUrl(jump);
                jump = null;
            }

            setProgress(false);
        }

        public void setProgress(boolean value) {
            final View progress = v.findViewById(R.id.progress);
            if (progress != null) {
                progress.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Replaces the failed page with an inline HTML message that carries the error code.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String background = "";
            String foreground = "";
            // Resource lookups throw when the fragment is not attached; fixed colors are used in
            // that case.
            try {
                background = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.background_login));
                foreground = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.foreground_login));
            } catch (IllegalStateException | NullPointerException ile) {
                Log.e("WebViewFragment", ile + " in onReceivedError(...)");
                background = Integer.toHexString(Color.BLUE);
                foreground = Integer.toHexString(Color.DKGRAY);
            }
            String failedDownload = "Data download failed. Please check your internet connection";
            try {
                // getString also needs an attached fragment; otherwise the built-in English text
                // above is kept.
                failedDownload = getString(R.string.data_download_failed);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // keep the built-in message when the resource is not reachable
            }

            // Example: with error code -2, the message ends with " #-2" below the blank lines.
            final String html = "<html style=\"background-color:#" + background + "; " + foreground + "\"><body><br>" +
                    "<div style=\" #position: absolute; #top: 50&#37;;display: table-cell; vertical-align: middle;\"><br>" +
                    "<br>" +
                    "<br>" +
                    "<br>" +
                    "<br>" +
                    failedDownload + " #" + errorCode + "<br></div></body></html>";
            webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Hides the progress view here too, in addition to onPageFinished.
            setProgress(false);
        }
    }
}
