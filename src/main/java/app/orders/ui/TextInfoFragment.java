/*
 * Shows one HTML description that the server sends for a command and a taxi name. The arguments
 * are read in onCreate. The first resume shows a loading text and sends the request. The reply
 * whose command matches fills the text and marks the screen loaded, so later resumes send nothing.
 */
package app.orders.ui;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.ViewIds;
import app.server.MessageResponse;
import app.server.ServerResponse;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

// Screen showing a text description that the server sends for a command and a taxi service.
public class TextInfoFragment extends BaseFragment {
    String command;
    String taxiName;
    /**
     * Read from the arguments in onCreate; createConfig passes it on as the screen title.
     */
    int titleId;

    TextView descriptionText;
    /**
     * Set only when a matching reply arrives. Every resume before that shows the loading text and
     * requests again.
     */
    boolean loaded;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        command = args.getString("command");
        taxiName = args.getString("taxiName");
        titleId = args.getInt("titleId");
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.textInfo;
        config.titleId = titleId;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        descriptionText = root.findViewById(ViewIds.descriptionText);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loaded) return;

        descriptionText.setText("Загрузка данных...");
        AppConfig.orders.requestDescription(command, taxiName);
    }

    @Override
    public void onSuccess(ServerResponse response) {
        // Only the reply for this screen's own command is used; replies to other requests are
        // ignored.
        if (!TextUtils.equals(response.getCommand(), command))
            return;

        loaded = true;
        String message = ((MessageResponse) response).message;
        // The reply is rendered as HTML; a null message gives empty text.
        descriptionText.setText(message == null ? "" : Html.fromHtml(message));
    }
}
