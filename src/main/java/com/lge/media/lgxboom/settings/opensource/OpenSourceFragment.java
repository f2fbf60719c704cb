/*
 * Shows the bundled open source license notice from the app's assets in a WebView, and sets the
 * action bar title from the open_source_licenses string.
 */
package com.lge.media.lgxboom.settings.opensource;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;

public class OpenSourceFragment extends BaseMusicFragment {
    private WebView webView;

    public static final String TAG = "a";

    public static OpenSourceFragment newInstance() {
        OpenSourceFragment localOpensourcefragment = new OpenSourceFragment();
        return localOpensourcefragment;
    }

    /**
     * Loading the URL in the same view and returning true keeps every link in the notice inside
     * this WebView, instead of passing it to another app.
     */
    private class LicenseWebViewClient extends WebViewClient {
        private LicenseWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Reads the title through the host activity, so it needs the fragment to be attached.
     */
    private String onPadsChanged() {
        String localString = getActivity().getResources().getString(R.string.open_source_licenses);
        return localString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_open_source, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        webView.loadUrl("file:///android_asset/open_source_license_notice.html");
        webView.setWebViewClient(new LicenseWebViewClient());
        setActionBarTitle(onPadsChanged());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView before the base view teardown, and only if onCreateView created it.
        if (webView != null)
            webView.destroy();
        super.onDestroyView();
    }
}
