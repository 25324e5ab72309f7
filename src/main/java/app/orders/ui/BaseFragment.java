/*
 * The configuration comes from createConfig when the view is inflated, and onResume applies it to
 * the MainActivity toolbar each time the screen shows. Subclasses fill FragmentConfig and look up
 * their views in bindViews. With keepState on, the first view and config are reused for the rest
 * of the fragment's life.
 */
package app.orders.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.Palette;
import app.core.ViewIds;
import app.taxi.ui.ValueCache;

import com.braladex.taxiclient.activities.MainActivity;

/**
 * Base of every screen: inflates the layout of its FragmentConfig, binds its views once, and sets
 * the toolbar (title, back button, colours) while it is shown.
 */
public abstract class BaseFragment extends BaseScreenFragment {

    /**
     * Both showBackButton and isDetailScreen only switch the drawer button's animation. A titleId
     * of 0 gives an empty title.
     */
    public static class FragmentConfig {
        public int layoutId;
        public int titleId;
        public boolean showBackButton;
        public boolean hasToolbar = true;
        public boolean isDetailScreen;
        /** Palette attributes of the toolbar; 0 keeps the theme's. */
        public int backgroundColor;
        public int textColor;
    }

    private FragmentConfig config;
    private View rootView;
    private boolean keepState;

    protected FragmentConfig createConfig() {
        return new FragmentConfig();
    }

    protected void bindViews(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view comes back from the back stack as it was left, without binding again.
        if (keepState && rootView != null) {
            // A view that still has a parent cannot be attached to a new container, so it is
            // detached first.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        // Created here rather than in onCreate, so onResume relies on the view having been
        // created.
        config = createConfig();
        rootView = inflater.inflate(config.layoutId, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be MainActivity, or this cast fails.
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarVisible(config.hasToolbar);
        activity.animateDrawerButton(config.showBackButton || config.isDetailScreen);
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        // A zero colour falls back to Palette.PRIMARY for the background and Palette.SECONDARY for
        // the title text.
        toolbar.setBackgroundColor(ValueCache.get(config.backgroundColor != 0 ? config.backgroundColor : Palette.PRIMARY));
        toolbar.setTitleTextColor(ValueCache.get(config.textColor != 0 ? config.textColor : Palette.SECONDARY));
        setTitles(config.titleId != 0 ? getString(config.titleId) : "", null);
    }

    protected void setTitles(String title, String subtitle) {
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setTitle(title);
        // A null subtitle clears any subtitle left by the previous screen.
        bar.setSubtitle(subtitle);
    }

    protected void showKeyboard(EditText input) {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void closeScreen() {
        getActivity().onBackPressed();
    }

    protected void setKeepState(boolean keep) {
        keepState = keep;
    }

    protected void runOnUiThread(Runnable action) {
        // Dropped without effect once the fragment is detached from its activity.
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }
}
