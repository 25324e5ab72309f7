/*
 * A payment-method screen that also binds a new card through a web form. onOptionSelected saves
 * the chosen method and card on the registration and refreshes the order draft. The checkbox rows
 * and the card list both call it. Binding runs as follows. onAddCard asks the server, and the
 * ykBindCard reply brings a form URL and a bank id. updateViewState loads the form. The web client
 * catches the finish marker URL and moves the screen to GetBinding. runTestPay and schedulePoll
 * then query ykGetBindingInfo until a final state arrives. payState, payUrl and testOrderBankId
 * are kept across recreation through the saved-instance bundle, and onResume restarts polling for
 * states that wait on the server.
 */
package app.orders.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URISyntaxException;

import org.w3c.dom.Element;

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

/**
 * Payment-method screen that also binds a new card. payState moves from None to BindingCreating
 * (onAddCard), then BindingRegistred (ykBindCard reply), then LoadingCardForm (form URL loaded),
 * then GetBinding (finish URL reached), and back to None when ykGetBindingInfo returns a final
 * result.
 */
public class YkCardBindingFragment extends BaseFragment implements CardListAdapter.CardActionListener {
    /**
     * In updateViewState, None and CardPayDisable show the method list. BindingRegistred,
     * LoadingCardForm and LoadedCardForm show the web form. GetBinding shows the loading panel,
     * and BindingCreating shows nothing.
     */
    enum PayState {
        None,
        GetBinding,
        BindingCreating,
        BindingRegistred,
        LoadingCardForm,
        LoadedCardForm,
        CardPayDisable
    }

    ListView cardList;
    CardListAdapter cardAdapter;
    CheckBox checkBoxType8;
    CheckBox checkBoxType1;
    CheckBox checkBoxType3;
    CheckBox checkBoxType4;
    WebView webView;
    View loadingView;
    TextView loadingText;
    View bindingLayout;
    View unavailableView;
    /**
     * Never null after onCreate, which falls back to None or CardPayDisable.
     */
    PayState payState;
    /**
     * The form address from the ykBindCard reply. It is cleared when the finish marker is reached,
     * so the form is never loaded twice.
     */
    String payUrl;
    /**
     * The id sent with every poll. It is cleared on a final poll result, which also turns any poll
     * still pending into a no-op.
     */
    String testOrderBankId;
    TextView helpText;
    /**
     * True from the first poll request until cancelPoll; it keeps runTestPay from starting a
     * second chain.
     */
    boolean payRequested = false;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, and every poll
     * runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Posts a single poll after 3000 ms. Each reply with state 1 schedules the next one, so the
     * chain lasts until a final reply or cancelPoll. A bank id cleared in the meantime turns the
     * pending poll into a no-op.
     */
    private void schedulePoll() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(testOrderBankId))
                    AppConfig.orders.getYkBindingInfo(testOrderBankId);
            }
        }, 3000);
    }

    /**
     * Removes every callback posted to handler, not only polls. It also clears payRequested so
     * runTestPay can start again.
     */
    private void cancelPoll() {
        payRequested = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void initWebView() {
        WebViewClient wwc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Three prefixes count as app links: intent URIs and two bank-app schemes.
                final String intent = "intent:";
                final String sber = "sberpay:";
                final String sberBusiness = "sbolpay:";

                // Bank-app links are turned into an Intent, never loaded in the WebView. Every
                // branch returns true, including a URI that fails to parse.
                if (url.startsWith(intent) || url.startsWith(sber) || url.startsWith(sberBusiness)) {
                    Activity activity = YkCardBindingFragment.this.getActivity();
                    Intent intent2;
                    try {
                        // Intent.parseUri with URI_INTENT_SCHEME turns the URI into an Intent; a
                        // malformed one is printed and dropped without loading.
                        intent2 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                        return true;
                    }
                    // The BROWSABLE category and the cleared component and selector mean the
                    // intent resolves only to activities that accept browsable links, not to a
                    // component named by the page.
                    intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent2.setComponent(null);
                    intent2.setSelector(null);
                    try {
                        // startActivity throws when no app handles the intent. That case shows an
                        // error instead of ending the activity.
                        activity.startActivity(intent2);
                    }
                    catch (Exception ex)
                    {
                       Logger.showError(YkCardBindingFragment.this.getActivity(), "Не найдено приложение банка");
                    }
                    return true;
                }
                // Reaching this marker URL ends the form. The page is not loaded. payUrl is
                // cleared so a later updateViewState cannot reload the form, and the screen
                // switches to polling. If back was pressed and the state is already None, it stays
                // None.
                if(url.contains("finishEC40DE3DB726415EAFA33DA18D021089")) {
                    // Runs before the state changes, so the completion notice goes to the server
                    // however the screen then looks.
                    AppConfig.orders.bindingCardComplete();
                    payUrl = null;
                    if(payState != PayState.None)
                        payState = PayState.GetBinding;
                    updateViewState();
                    return true;
                }

                // Every other URL loads normally inside the WebView.
                return false;
            }
        };
        // The form runs with JavaScript enabled and stays inside this WebView, because the client
        // set here handles its navigations.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(wwc);
    }

    /**
     * Allows at most one poll chain. payRequested stays set until cancelPoll, so repeated onResume
     * or updateViewState calls do not start parallel chains. Does nothing without a bank id.
     */
    private void runTestPay() {
        if (payRequested)
            return;

        if (!TextUtils.isEmpty(testOrderBankId)) {
            payRequested = true;
            AppConfig.orders.getYkBindingInfo(testOrderBankId);
        }
    }

    private void clearWebViewClient() {
        webView.setWebViewClient(null);
    }

    /**
     * Stops polling and detaches the web client so late callbacks do not act on views that are
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelPoll();
        clearWebViewClient();
    }

    /**
     * Resets the server-side binding only while one is in progress. Returns false so the host
     * still performs normal back navigation.
     */
    @Override
    public boolean onBackPressed() {
	    // GetBinding is not listed, so after the form has finished a back press does not cancel
	    // anything on the server. None and CardPayDisable also cancel nothing.
	    switch (payState)
        {
            case LoadedCardForm:
            case LoadingCardForm:
            case BindingRegistred:
            case BindingCreating:
                AppConfig.orders.cancelYkTestPay();
                break;
        }
        return false;
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig cfg = new FragmentConfig();
        cfg.layoutId = LayoutIds.cardBinding;
        cfg.titleId = Strings.cardBindingTitle;
        cfg.hasToolbar = true;
        return cfg;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        // The orientation is applied before any views are looked up.
        AppConfig.applyScreenOrientation(getActivity());

        webView = (WebView) view.findViewById(ViewIds.cardWebView);
        bindingLayout = view.findViewById(ViewIds.bindingLayout);
        loadingView = view.findViewById(ViewIds.loadingLayout);
        loadingText = (TextView) view.findViewById(ViewIds.loadingText);
        checkBoxType8 = (CheckBox) view.findViewById(ViewIds.checkPayType8);
        checkBoxType1 = (CheckBox) view.findViewById(ViewIds.checkPayType1);
        checkBoxType3 = (CheckBox) view.findViewById(ViewIds.checkPayType3);
        checkBoxType4 = (CheckBox) view.findViewById(ViewIds.checkPayType4);

        View bindingCard = view.findViewById(ViewIds.rowPayType8);
        bindingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(8, null);
            }
        });
        // The row stays wired even when hidden; only its visibility depends on the registration
        // check.
        if(!AppConfig.registration.isOnTheHouseCorporateClient())
            bindingCard.setVisibility(View.GONE);

        View byCard = view.findViewById(ViewIds.rowPayType1);
        byCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(1, null);
            }
        });
        View phoneWallet = view.findViewById(ViewIds.rowPayType3);
        phoneWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(3, null);
            }
        });
        // Each optional row is hidden by its own profile flag; a hidden row keeps its click
        // listener.
        if(!AppConfig.profile.isSberQRPaymentEnabled())
            phoneWallet.setVisibility(View.GONE);

        View driverCash = view.findViewById(ViewIds.rowPayType4);
        driverCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(4, null);
            }
        });
        if (!AppConfig.profile.isSberOnlinePaymentEnabled())
            driverCash.setVisibility(View.GONE);

        // Hides the whole card title and block, while the other method rows stay visible.
        if (!AppConfig.profile.isCardPayEnabled()) {
            view.findViewById(ViewIds.cardPayTitle).setVisibility(View.GONE);
            view.findViewById(ViewIds.cardPayBlock).setVisibility(View.GONE);
        }
        unavailableView = view.findViewById(ViewIds.cardsUnavailable);
        View yakassa = (TextView) view.findViewById(ViewIds.registerLink);
        TextStyler.applyStyle(yakassa);
        yakassa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.onRegisterChosen();
            }
        });

        cardList = (ListView) view.findViewById(ViewIds.cardList);
        helpText = (TextView) view.findViewById(ViewIds.helpText);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openYookassaDescription();
            }
        });

        // Must run after the checkboxes are bound, because loadCards calls onOptionSelected, which
        // sets them.
        loadCards();
    }

    /**
     * The web client is set again on every resume because onDestroyView removes it. States that
     * wait for a result restart polling, because cancelPoll dropped any pending poll.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The web client is attached only when card pay is enabled; otherwise the form's links are
        // not intercepted.
        if (AppConfig.profile.isCardPayEnabled())
            initWebView();

        // BindingRegistred is left out here: updateViewState below loads its form and moves it to
        // LoadingCardForm.
        switch (payState) {
            case LoadingCardForm:
            case LoadedCardForm:
            case GetBinding:
                runTestPay();
                break;
        }

        updateViewState();
    }

    /**
     * All three values are read back in onCreate. The two strings may be null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("PayState", payState);
        outState.putSerializable("PayUrl", payUrl);
        outState.putSerializable("TestOrderBankId", testOrderBankId);
    }


    void loadCards() {
        // Rebuilt from the registration's bindings on every call, so added or removed cards
        // appear.
        cardAdapter = new CardListAdapter(getActivity(), AppConfig.registration.getBindings(), 6, this);
        cardList.setAdapter(cardAdapter);

        // Reapplies the saved method and card, which also redraws the checkboxes and the card
        // highlight.
        onOptionSelected(AppConfig.registration.getPaymentMethod(), AppConfig.registration.getYkSelectedCard());
    }

    /**
     * All panels are hidden first, so each state shows at most one. When cards are unsupported,
     * that view replaces every state.
     */
    void updateViewState() {
        bindingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        unavailableView.setVisibility(View.GONE);

        // The check is hasPhone: without a phone only the unavailable view shows, whatever
        // payState is.
        if(!AppConfig.profile.hasPhone()) {
            unavailableView.setVisibility(View.VISIBLE);
            return;
        }

        switch (payState) {
            case None:
                // Reloads the card list so that cards added or removed since the last load are
                // shown.
                loadCards();
                bindingLayout.setVisibility(View.VISIBLE);
                break;
            case CardPayDisable:
                bindingLayout.setVisibility(View.VISIBLE);
                break;
            // The form is loaded once; the move to LoadingCardForm stops a second call from
            // reloading it. With an empty payUrl, onBackPressed resets the binding on the
            // server and the screen goes back to None.
            case BindingRegistred:
                if (!TextUtils.isEmpty(payUrl)) {
                    webView.loadUrl(payUrl);
                    payState = PayState.LoadingCardForm;
                    webView.setVisibility(View.VISIBLE);
                } else {
                    // Called only for its cancel side effect, which it returns before performing.
                    // payState is still BindingRegistred then, so cancelYkTestPay is sent. The
                    // recursive call then runs once with None and shows the method list.
                    onBackPressed();
                    payState = PayState.None;
                    updateViewState();
                }
                break;
            // All panels stay hidden until the ykBindCard reply moves the state on.
            case BindingCreating:
                break;
            case GetBinding:
                loadingView.setVisibility(View.VISIBLE);
                loadingText.setText("Запрос привязанных карт...");
                // Does nothing when a poll chain is already running.
                runTestPay();
                break;
            case LoadedCardForm:
            case LoadingCardForm:
                webView.setVisibility(View.VISIBLE);
                runTestPay();
                break;
        }
    }

    /**
     * A failed cast or XML read is logged and leaves payState unchanged.
     */
    @Override
    public void onSuccess(ServerResponse sr) {
        super.onSuccess(sr);
        try {
            // A switch on a null command throws NullPointerException, which lands in the catch
            // below.
            switch (sr.getCommand()) {
                case "ykBindCard": {
                    RawResponse r = (RawResponse) sr;
                    Element elem = XmlUtils.child(r.getElement(), "TestPay");
                    payUrl = XmlUtils.getString(elem, "PayUrl");
                    testOrderBankId = XmlUtils.getString(elem, "TestOrderBankId");

                    // Moving to BindingRegistred makes updateViewState load the new payUrl; an
                    // empty one cancels and returns to None.
                    payState = PayState.BindingRegistred;
                    updateViewState();
                    break;
                }
                case "ykGetBindingInfo": {
                    RawResponse r = (RawResponse) sr;
                    Element elem = XmlUtils.child(r.getElement(), "GetBindingInfo");
                    // A missing BindingState element reads as 0, which the default case treats as
                    // failure.
                    int bindingState = XmlUtils.getInt(elem, "BindingState", 0);
                    // State 1 keeps polling. State 2 stores the returned card and returns to None.
                    // Any other value, including the default 0 for a missing element, ends the
                    // binding with an error.
                    switch (bindingState) {
                        case 1:
                            // payRequested stays true, so no other chain can start while this one
                            // is waiting.
                            schedulePoll();
                            break;
                        case 2:
                            Element bindingElem = XmlUtils.child(elem, "BindingInfo");
                            BindingInfo bindingInfo = BindingInfo.fromXml(bindingElem);
                            // The new card is added before loadCards, so the rebuilt list already
                            // contains it.
                            AppConfig.registration.addBinding(bindingInfo);

                            loadCards();
                            payState = PayState.None;
                            testOrderBankId = null;
                            // cancelPoll also clears payRequested, so a later binding can poll
                            // again.
                            cancelPoll();
                            updateViewState();
                            break;
                        default:
                            payState = PayState.None;
                            testOrderBankId = null;
                            cancelPoll();
                            updateViewState();
                            Logger.showError(getActivity(), "Ошибка при выполнении привязки карты");
                            break;
                    }
                    break;
                }
                // The completion reply only redraws for the current state.
                case "ykBindingCardComplete":
                    updateViewState();
                    break;
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }


    /**
     * The view is not refreshed here. The current panel stays until the ykBindCard reply arrives.
     */
    @Override
    public void onAddCard() {
        // The request is sent first and the state set after; both happen in the same call, before
        // any reply can be handled on this thread.
        AppConfig.orders.bindCardYk();
        payState = PayState.BindingCreating;
    }

    /**
     * Saves the method and card on registration and on the current order. bi is null for non-card
     * methods, which clears the adapter's card highlight.
     */
    @Override
    public void onOptionSelected(int method, BindingInfo bi) {
        AppConfig.registration.setPaymentMethod(method);
        AppConfig.registration.setYkSelectedCard(bi);
        // Needs cardAdapter, so loadCards must have run at least once before any click reaches
        // here.
        cardAdapter.select(bi);

        checkBoxType8.setOnClickListener(null);
        checkBoxType1.setOnClickListener(null);
        checkBoxType3.setOnClickListener(null);
        checkBoxType4.setOnClickListener(null);

        // Clicking an already checked box unchecks it. Its listener then runs onOptionSelected, which
        // checks it again because method still matches, so one box stays checked.
        checkBoxType8.setChecked(method == 8);
        checkBoxType8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(8, null);
            }
        });

        checkBoxType1.setChecked(method == 1);
        checkBoxType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(1, null);
            }
        });

        checkBoxType3.setChecked(method == 3);
        checkBoxType3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(3, null);
            }
        });

        checkBoxType4.setChecked(method == 4);
        checkBoxType4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionSelected(4, null);
            }
        });
        // The order draft is re-evaluated after every change of method or card.
        AppConfig.profile.getOrderDraft().resolveState();
    }

    @Override
    public void onRemoveCard(final BindingInfo cardInfo) {
        // The removal runs only from the dialog's confirm action; the null second action means
        // cancel does nothing.
        Logger.showConfirmDialog(getActivity(), "Удаление карты", "Удалить карту " + cardInfo.maskedPan + "?",
                new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.registration.removeBinding(cardInfo.bindingId);
                        // In state None the redraw reloads the cards, so the removed one
                        // disappears. In other states the list is not rebuilt here.
                        updateViewState();
                    }
                }, null);

    }

    /**
     * Result messages for these commands close the screen.
     */
    @Override
    public void onError(ResultMessage m) {
        super.onError(m);
        switch (m.command) {
            case "bindingCardComplete":
            case "ykBindCard":
            case "ykGetBindingInfo":
                // Leaves the screen through the activity's back handling.
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Restored state wins. A fresh screen starts in None or CardPayDisable depending on the
     * profile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores exactly what onSaveInstanceState stored; the strings come back null when
            // none were saved.
            payState = (PayState) savedInstanceState.getSerializable("PayState");
            payUrl = savedInstanceState.getString("PayUrl");
            testOrderBankId = savedInstanceState.getString("TestOrderBankId");
        }
        // Null both on a fresh start and when nothing usable was restored.
        if(payState == null)
            payState = AppConfig.profile.isCardPayEnabled() ? PayState.None : PayState.CardPayDisable;
    }

    @Override
    public void onProgress(int resultCode) {
        super.onProgress(resultCode);
        // Progress code 4 only redraws the current state.
        if (resultCode == 4) {
            updateViewState();
        }
    }

}
