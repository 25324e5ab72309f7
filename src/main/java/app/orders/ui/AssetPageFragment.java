/*
 * Shows an HTML page from the app's assets in a WebView, with a title given by the arguments.
 */
package app.orders.ui;

import app.core.LayoutIds;
import app.core.ViewIds;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

// Screen showing a page from the application's assets.
public class AssetPageFragment extends BaseFragment {
    String localUrl;
    int titleId;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // Requires arguments with "localUrl" and "titleId". onCreate runs before onCreateView, so
        // createConfig already sees titleId.
        localUrl = args.getString("localUrl");
        titleId = args.getInt("titleId");
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.assetPage;
        config.titleId = titleId;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        WebView webView = (WebView) root.findViewById(ViewIds.webView);
        webView.loadUrl("file:///android_asset/" + localUrl);
    }
}
