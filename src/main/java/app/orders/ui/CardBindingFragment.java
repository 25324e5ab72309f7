/*
 * Shows the saved payment cards and the payment options, and steers card binding through a small
 * state machine kept in payState. Server replies in onSuccess and onError, WebView callbacks and
 * user taps each change payState, then call updateViewState, which chooses the visible panel and
 * sends the next request. Binding runs bindCard, then loads the returned payUrl in the WebView,
 * and ends when the form redirects to a success or failure marker. payState and payUrl survive
 * recreation through the saved instance state.
 */
package app.orders.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import app.core.AppConfig;
import app.core.BindingInfo;
import app.core.LayoutIds;
import app.core.Strings;
import app.core.ViewIds;
import app.server.RawResponse;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;
import app.ui.adapters.CardListAdapter;
import app.util.Logger;
import app.util.XmlUtils;

public class CardBindingFragment extends BaseFragment implements CardListAdapter.CardActionListener {

  View cardListContainer;
  ListView cardListView;
  WebView webView;
  TextView helpButton;

  View loadingView;
  TextView loadingText;
  View unavailableView;
  CheckBox bindingOption8Check;
  CheckBox bindingOption1Check;
  CheckBox bindingOption3Check;
  CheckBox bindingOption4Check;

  CardListAdapter cardAdapter;
  PayState payState;
  String payUrl;

  @Override
  protected FragmentConfig createConfig() {
    FragmentConfig cfg = new FragmentConfig();
    cfg.layoutId = LayoutIds.cardBinding;
    cfg.titleId = Strings.bindingCardTitle;
    cfg.showBackButton = true;
    return cfg;
  }

  @Override
  protected void bindViews(View view) {
    super.bindViews(view);
    AppConfig.applyScreenOrientation(getActivity());

    webView = (WebView) view.findViewById(ViewIds.card_webview);
    cardListContainer = view.findViewById(ViewIds.card_list_container);
    loadingView = view.findViewById(ViewIds.card_loading);
    loadingText = (TextView) view.findViewById(ViewIds.card_loading_text);
    bindingOption8Check = (CheckBox) view.findViewById(ViewIds.pay_pt8_check);
    bindingOption1Check = (CheckBox) view.findViewById(ViewIds.pay_pt1_check);
    bindingOption3Check = (CheckBox) view.findViewById(ViewIds.pay_pt3_check);
    bindingOption4Check = (CheckBox) view.findViewById(ViewIds.pay_pt4_check);

    // Each option row and its checkbox call onOptionSelected with the same fixed code and no card,
    // so a tap on either one gives the same result.
    View option8 = view.findViewById(ViewIds.pay_pt8);
    option8.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(8, null);
      }
    });
    if (!AppConfig.registration.isOnTheHouseCorporateClient()) {
      option8.setVisibility(View.GONE);
    }

    View option1 = view.findViewById(ViewIds.pay_pt1);
    option1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(1, null);
      }
    });

    View option3 = view.findViewById(ViewIds.pay_pt3);
    option3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(3, null);
      }
    });
    if (!AppConfig.profile.isSberQRPaymentEnabled()) {
      option3.setVisibility(View.GONE);
    }

    View option4 = view.findViewById(ViewIds.pay_pt4);
    option4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(4, null);
      }
    });
    if (!AppConfig.profile.isSberOnlinePaymentEnabled()) {
      option4.setVisibility(View.GONE);
    }

    // With card payment off, the header and separator above the card section are hidden.
    if (!AppConfig.profile.isCardPayEnabled()) {
      view.findViewById(ViewIds.separator2).setVisibility(View.GONE);
      view.findViewById(ViewIds.payHeader2).setVisibility(View.GONE);
    }

    unavailableView = view.findViewById(ViewIds.card_unavailable);
    TextView supportLink = (TextView) view.findViewById(ViewIds.support_link);
    TextStyler.style(supportLink);
    supportLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppConfig.callSupport();
      }
    });

    cardListView = (ListView) view.findViewById(ViewIds.card_list);
    helpButton = (TextView) view.findViewById(ViewIds.card_help_button);
    helpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Navigator.openSberbankDescription();
      }
    });

    // This runs last because onOptionSelected, called from here, uses the checkboxes found above.
    setupCardList();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The WebView client is only installed when card payment is on, so with it off no redirect
    // marker is handled.
    if (AppConfig.profile.isCardPayEnabled()) {
      initWebView();
    }
    updateViewState();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Without a client, the marker checks below stop running while the fragment is paused.
    clearWebViewClient();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("PayState", payState);
    // payUrl is a String, so getString in onCreate can read it back.
    outState.putSerializable("PayUrl", payUrl);
  }

  @Override
  public boolean onBackPressed() {
    switch (payState) {
      case BindingCreating:
      case BindingRegistred:
      case LoadingCardForm:
      case LoadedCardForm: {
        AppConfig.orders.cancelTestPayCommand();
      }
    }
    return false;
  }

  void setupCardList() {
    // Rebuilt from the profile's current bindings after each getBindings reply, and then the
    // stored payment method and card are selected again.
    cardAdapter = new CardListAdapter(getActivity(), AppConfig.profile.getBindings(), 2, this);
    cardListView.setAdapter(cardAdapter);
    onOptionSelected(AppConfig.registration.getPaymentMethod(), AppConfig.registration.getSelectedCard());
  }

  private void initWebView() {
    // JavaScript is enabled so the card form page can run in the WebView.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    WebViewClient client = new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only an exact match with payUrl counts as loaded, so redirects or other pages loading
        // first do not reveal the form.
        if (payState == PayState.LoadingCardForm && TextUtils.equals(url, payUrl)) {
          payState = PayState.LoadedCardForm;
          updateViewState();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The card form ends by redirecting to a URL carrying a success or failure marker
        boolean completed = url.contains("finishEC40DE3DB726415EAFA33DA18D021089");
        boolean fault = url.contains("failEC40DE3DB726415EAFA33DA18D021089");
        if (completed) {
          AppConfig.orders.bindingCardComplete();
        }
        if (fault) {
          Logger.showMessage(getActivity(), "Ошибка при выполнении привязки карты");
        }

        // Returning true stops the WebView from loading the marker URL. Going to None makes
        // updateViewState request the bindings again, so a newly bound card shows up in the list.
        if (completed || fault) {
          payUrl = null;
          payState = PayState.None;
          updateViewState();
          return true;
        }
        return false;
      }
    };
    webView.setWebViewClient(client);
  }

  private void clearWebViewClient() {
    webView.setWebViewClient(null);
  }

  void updateViewState() {
    // Every panel is hidden first, so each case only needs to show its own views. BindingCreating
    // has no case, so nothing shows until the bindCard reply arrives.
    cardListContainer.setVisibility(View.GONE);
    webView.setVisibility(View.GONE);
    loadingView.setVisibility(View.GONE);
    unavailableView.setVisibility(View.GONE);
    // Without a phone in the profile, only the unavailable panel shows and payState stays as it
    // was.
    if (!AppConfig.profile.hasPhone()) {
      // Pay services not available
      unavailableView.setVisibility(View.VISIBLE);
      return;
    }
    switch (payState) {
      case None: {
        cardListContainer.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // One recursion: the state becomes GetBindings, and the second pass shows the loading
        // text. Trace: None sends getBindings, GetBindings shows loading, and the reply sets
        // BindingsReceived, which shows the list.
        AppConfig.orders.getBindings();
        payState = PayState.GetBindings;
        updateViewState();
        break;
      }
      case GetBindings:
      case Unbinding: {
        cardListContainer.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        if (payState == PayState.GetBindings) {
          loadingText.setText("Запрос привязанных карт...");
        } else {
          loadingText.setText("Удаление карты...");
        }
        break;
      }
      case BindingRegistred: {
        cardListContainer.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        // The state becomes LoadingCardForm without re-rendering, so the WebView stays hidden
        // until onPageFinished reaches LoadedCardForm. An empty URL cancels the binding through
        // onBackPressed and goes back to None, so the cancel reply requests the bindings again.
        if (!TextUtils.isEmpty(payUrl)) {
          webView.loadUrl(payUrl);
          payState = PayState.LoadingCardForm;
        } else {
          onBackPressed();
          payState = PayState.None;
        }
        return;
      }
      case LoadingCardForm: {
        cardListContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        break;
      }
      case LoadedCardForm: {
        cardListContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        break;
      }
      case BindingsReceived: {
        cardListContainer.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        break;
      }
      case CardPayDisable: {
        // Card payment off still shows the list container, which holds the other payment options.
        cardListContainer.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        break;
      }
    }
  }

  @Override
  public void onSuccess(ServerResponse response) {
    super.onSuccess(response);
    try {
      String command = response.getCommand();
      switch (command) {
        case "bindCard": {
          // The form URL is the PayUrl child of the TestPay element in the raw reply. A failure in
          // the cast or the lookup is caught below, and payState stays unchanged.
          payUrl = XmlUtils.getChildText(XmlUtils.findChild(((RawResponse) response).getElement(), "TestPay"), "PayUrl");
          payState = PayState.BindingRegistred;
          updateViewState();
          break;
        }
        case "getBindings": {
          // Only a reply that was awaited changes state. A reply that arrives during Unbinding,
          // for example, just re-renders with the unbinding text.
          if (payState == PayState.GetBindings) {
            payState = PayState.BindingsReceived;
            setupCardList();
          }
          updateViewState();
          break;
        }
        case "unbindCard": {
          // After removal the state goes back to None, so the list is fetched again.
          payState = PayState.None;
          updateViewState();
          break;
        }
        case "bindingCardComplete":
        case "cancelTestPayCommand": {
          // In the cancel path, payState was already set to None without a render, so this render
          // requests the bindings again.
          updateViewState();
          break;
        }
      }
    } catch (Exception ex) {
      Logger.logException(ex);
    }
  }

  @Override
  public void onAddCard() {
    // The state changes without a render. If back is pressed before the reply, onBackPressed
    // cancels the request.
    AppConfig.orders.bindCard();
    payState = PayState.BindingCreating;
  }

  @Override
  public void onOptionSelected(int option, BindingInfo bindingInfo) {
    // The chosen method and card are stored in registration first, so setupCardList can bring the
    // same choice back later.
    AppConfig.registration.setPaymentMethod(option);
    AppConfig.registration.setSelectedCard(bindingInfo);
    cardAdapter.select(bindingInfo);

    bindingOption8Check.setOnClickListener(null);
    bindingOption1Check.setOnClickListener(null);
    bindingOption3Check.setOnClickListener(null);
    bindingOption4Check.setOnClickListener(null);

    // Every checkbox is set from the one option value, so at most one of codes 8, 1, 3 and 4 is
    // checked. A card choice passes its own code together with the card.
    bindingOption8Check.setChecked(option == 8);
    bindingOption8Check.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(8, null);
      }
    });
    bindingOption1Check.setChecked(option == 1);
    bindingOption1Check.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(1, null);
      }
    });
    bindingOption3Check.setChecked(option == 3);
    bindingOption3Check.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(3, null);
      }
    });
    bindingOption4Check.setChecked(option == 4);
    bindingOption4Check.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOptionSelected(4, null);
      }
    });

    // The order draft works its state out again from the new payment choice.
    AppConfig.profile.getOrderDraft().resolveState();
  }

  @Override
  public void onRemoveCard(final BindingInfo bindingInfo) {
    // The unbind request goes out only when the user confirms. The null argument means declining
    // does nothing.
    Logger.showConfirm(getActivity(), "Удаление карты", "Удалить карту " + bindingInfo.maskedPan + "?", new Runnable() {
      @Override
      public void run() {
        AppConfig.orders.unbindCard(bindingInfo.bindingId);
        payState = PayState.Unbinding;
        updateViewState();
      }
    }, null);
  }

  @Override
  public void onProgress(int state) {
    super.onProgress(state);
    // Only progress state 4 re-renders the view.
    if (state == 4) {
      updateViewState();
    }
  }

  @Override
  public void onError(ResultMessage resultEvent) {
    super.onError(resultEvent);
    String command = resultEvent.command;
    // A failure in any of these binding commands leaves the screen through the activity's back
    // handling.
    switch (command) {
      case "unbindCard":
      case "getBindings":
      case "bindingCardComplete":
      case "bindCard":
      case "cancelTestPayCommand": {
        getActivity().onBackPressed();
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      payState = (PayState) savedInstanceState.getSerializable("PayState");
      payUrl = savedInstanceState.getString("PayUrl");
      // A restored WebView page is not kept, so the form states fall back to BindingRegistred, and
      // the next render loads payUrl again.
      if (payState == PayState.LoadingCardForm || payState == PayState.LoadedCardForm) {
        payState = PayState.BindingRegistred;
      }
    }
    if (payState == null) {
      // A fresh fragment starts in None, which begins by fetching bindings, or in CardPayDisable,
      // which shows only the list container.
      payState = AppConfig.profile.isCardPayEnabled() ? PayState.None : PayState.CardPayDisable;
    }
  }

  /**
   * The states are set across this fragment: GetBindings, Unbinding and the binding states come
   * from requests, LoadedCardForm from a page load, and None from completion, failure or cancel.
   */
  enum PayState {
    None,
    GetBindings,
    BindingsReceived,
    BindingCreating,
    BindingRegistred,
    Unbinding,
    LoadingCardForm,
    LoadedCardForm,
    CardPayDisable
  }
}
