/*
 * Fills the About screen from AppConfig strings: a quoted app title, a support link, an HTML info
 * block and a privacy-policy link. createConfig supplies the layout and title; bindViews reads
 * each string, renders it through Html.fromHtml, and blanks any view whose source string is empty.
 * The support and privacy views get LinkMovementMethod so their anchors can be tapped.
 */
package app.orders.ui;

import app.core.LayoutIds;
import app.core.Strings;
import app.core.AppConfig;
import app.core.ViewIds;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

// Screen About Program
public class AboutFragment extends BaseFragment {

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_ABOUT;
        config.titleId = Strings.ABOUT_TITLE;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        TextView about = root.findViewById(ViewIds.aboutTitle);
        TextView support = root.findViewById(ViewIds.aboutSupport);
        TextView info = root.findViewById(ViewIds.aboutInfo);
        TextView privacy = root.findViewById(ViewIds.aboutPrivacy);
        // The app title is wrapped in quotes and passed through Html.fromHtml, so markup inside
        // the configured title is rendered rather than shown.
        String title = "Программа \"" + AppConfig.getInstance().getString(Strings.APP_TITLE) + "\"";
        about.setText(Html.fromHtml(title));

        String supportText = AppConfig.getInstance().getString(Strings.SUPPORT_TEXT);
        if (TextUtils.isEmpty(supportText))
            support.setText("");
        else {
            // SUPPORT_URL becomes the href and SUPPORT_TEXT the visible text; for text "Help" and
            // URL u the result is <b><a href="u">Help</a></b>.
            supportText = String.format("<b><a href=\"%s\">%s</a></b>",
                    AppConfig.getInstance().getString(Strings.SUPPORT_URL),
                    supportText);
            support.setText(Html.fromHtml(supportText));
        }
        // Set in both branches; without LinkMovementMethod the anchor would render but taps would
        // not open it.
        support.setMovementMethod(LinkMovementMethod.getInstance());

        String informationText = AppConfig.getInstance().getString(Strings.APP_INFO);
        if (TextUtils.isEmpty(informationText))
            info.setText("");
        else {
            info.setText(Html.fromHtml(informationText));
        }

        // Privacy label
        String text = AppConfig.getInstance().getString(Strings.PRIVACY_URL);
        if (TextUtils.isEmpty(text))
            privacy.setText("");
        else {
            // The href is the configured privacy URL, while the visible link text is a fixed
            // label.
            String href = String.format("<b><a href=\"%s\">%s</a></b>",
                    text,
                    "Политика конфиденциальности");
            privacy.setText(Html.fromHtml(href));
        }

        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
