/*
 * Shows a screen whose layout and title come from createConfig, binding no views beyond what the
 * base class does.
 */
package app.orders.ui;

import android.os.Bundle;
import android.view.View;

import app.core.LayoutIds;
import app.core.Strings;

public class PlaceholderFragment extends BaseFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected FragmentConfig createConfig() {
    FragmentConfig config = new FragmentConfig();
    config.layoutId = LayoutIds.fragmentPlaceholder;
    config.titleId = Strings.placeholderTitle;
    return config;
  }

  @Override
  protected void bindViews(View view) {
    super.bindViews(view);
  }

}
