/*
 * Shows one past trip and lets the user start a new order from it. bindViews wires both buttons,
 * loads the trip from the "order" argument and builds its rows. The rows are the route points, an
 * optional services row, the request time and, for kind 1, a tariff block. Both buttons go through
 * startNewOrder. That method refuses while an unfinished current order exists and builds a draft
 * from the trip, reversed for repeat. On the reverse path it tries to copy an entrance from
 * history before choosing the next screen.
 */
package app.orders.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Trip;
import app.core.Strings;
import app.core.ViewBinder;
import app.core.ViewIds;
import app.base.App;
import app.taxi.ui.Navigator;
import app.taxi.ui.DateUtils;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.TextStyler;
import app.util.Logger;

/**
 * Detail screen for one past order. Its rows are rebuilt from the order passed in the arguments,
 * and its two buttons start a new order based on it.
 */
public class TripDetailFragment extends BaseFragment {

  /**
   * Set only by loadOrderArgument; renderOrder and startNewOrder both read it.
   */
  Trip order;
  LinearLayout itemsContainer;
  TextView cancelButton;
  TextView repeatButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * If reading the argument throws, the error is only logged and order keeps its previous value.
   */
  private void loadOrderArgument() {
    try {
      order = (Trip) getArguments().getSerializable("order");
    } catch (Exception e) {
      Logger.log(e.getMessage());
    }
  }

  /**
   * Returns true when the new order needs no entrance prompt. That is when it is already complete,
   * or when an entrance was copied from history. The first matching history entry wins.
   */
  private boolean restoreEntrance() {

    // A draft that can already be ordered needs no entrance prompt.
    if (AppConfig.profile.getOrderDraft().canOrder()) return true;
    // Without any history nothing can be copied, so the caller asks for an entrance.
    if (AppConfig.profile.history == null) return false;

    // The loop variable shadows the field order, so inside the loop order means the history entry,
    // not the trip on screen.
    for (Trip order : AppConfig.profile.history) {
      // A match needs a non-empty entrance and the same address as the new order's start point.
      if (!TextUtils.isEmpty(order.getFirstLocation().entrance)
          && order.getFirstLocation().sameAs(AppConfig.profile.getOrderDraft().fromAddress)) {
        // Writes straight into the draft's fromAddress, so the draft is changed before the order
        // screen opens.
        AppConfig.profile.getOrderDraft().fromAddress.entrance = order.getFirstLocation().entrance;
        return true;
      }
    }

    return false;

  }

  @Override
  protected FragmentConfig createConfig() {
    FragmentConfig config = new FragmentConfig();
    config.layoutId = LayoutIds.fragmentOrderDetail;
    config.titleId = Strings.orderDetailTitle;
    config.isDetailScreen = true;
    return config;
  }

  @Override
  protected void bindViews(View view) {
    super.bindViews(view);

    itemsContainer = (LinearLayout) view.findViewById(ViewIds.itemsContainer);

    // The assignment inside the call stores the field and styles the button in one step.
    TextStyler.apply(cancelButton = (TextView) view.findViewById(ViewIds.cancelButton));
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        startNewOrder(false);
      }
    });

    TextStyler.apply(repeatButton = (TextView) view.findViewById(ViewIds.repeatButton));
    repeatButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        startNewOrder(true);
      }
    });

    // Must run before renderOrder, which reads order.
    loadOrderArgument();
    renderOrder();
  }

  /**
   * Both buttons end up here: cancel passes false and repeat passes true, which reverses the route.
   */
  void startNewOrder(boolean reverse) {

    try {


      // The two checks combine: no selected order, or a finished one, lets a new draft be built.
      boolean currentOrderAvaliable = AppConfig.profile.hasSelectedOrder();
      // Only an unfinished current order blocks this. A finished one may be replaced.
      if (currentOrderAvaliable && !AppConfig.profile.isCurrentOrderFinished()) {
        Logger.showAlert(getActivity(), "Ошибка", "У вас уже есть текущий заказ.");
        return;
      }

      // Must come before restoreEntrance, which inspects the new order that this call
      // prepares.
      AppConfig.profile.createOrderDraft(order, reverse);


      // Only the reverse path checks the entrance; the other path goes straight to the order
      // screen.
      if (reverse) {
        boolean entranceRestored = restoreEntrance();
        if (entranceRestored) {
          Navigator.openOrder(false);
        } else {
          // No entrance could be restored, so the user is asked for one before the order screen.
          Navigator.openEntrance();
        }
      } else {
        Navigator.openOrder(false);
      }
    } catch (Exception e) {
      // Any failure, including one thrown by createOrderDraft, shows one generic message and is
      // logged; no screen is opened.
      AppConfig.showMessage("Не удалось повторить заказ");
      Logger.log(e.getMessage());
    }

  }

  /**
   * The rows are built top to bottom, and the order of calls sets their order on screen. For
   * example, a trip with three locations gets one first-point row and two next-point rows before
   * the info rows.
   */
  private void renderOrder() {

    // Clears earlier rows so that binding again does not duplicate them.
    itemsContainer.removeAllViews();

    // The cancel button stays hidden while rows are built and is shown again at the end.
    cancelButton.setVisibility(View.GONE);

    // Rows are inflated with a null parent and then added one by one to itemsContainer.
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The true flag marks the first point; every later point is bound with false.
    View view = inflater.inflate(LayoutIds.orderFirstPoint, null);
    ViewBinder.bindSummaryCompact(view, order.getFirstLocation(), true);
    itemsContainer.addView(view);


    // Starts at 1 because location 0 was already drawn with the first-point layout.
    for (int i = 1; i < order.locations.size(); i++) {
      view = inflater.inflate(LayoutIds.orderNextPoint, null);
      ViewBinder.bindSummaryCompact(view, order.locations.get(i), false);
      itemsContainer.addView(view);
    }


    // The services row is added only when there is services text. The time row below is always
    // added.
    if (!TextUtils.isEmpty(order.getServicesText())) {
      view = inflater.inflate(LayoutIds.orderInfoRow, null);
      ((ImageView) view.findViewById(ViewIds.icon)).setImageDrawable(TintedDrawables.getTinted(DrawableIds.servicesIcon,
          getContext().getResources().getColor(ColorRes.iconColor)));

      TextView text = (TextView) view.findViewById(ViewIds.text);
      text.setText(order.getServicesText());
      text.setHint(App.loadString(Strings.servicesHint));
      itemsContainer.addView(view);
    }


    // The time row is added for every trip, unlike the services row above.
    view = inflater.inflate(LayoutIds.orderInfoRow, null);
    ((ImageView) view.findViewById(ViewIds.icon)).setImageDrawable(TintedDrawables.getTinted(DrawableIds.timeIcon,
        getContext().getResources().getColor(ColorRes.iconColor)));

    TextView text = (TextView) view.findViewById(ViewIds.text);
    text.setText(DateUtils.formatTimeOf(order.requestTime));
    itemsContainer.addView(view);


    // The tariff block is added only when kind is 1; other kinds end with the time row.
    if (order.kind == 1) {
      view = inflater.inflate(LayoutIds.orderTariff, null);
      ((ImageView) view.findViewById(ViewIds.icon)).setImageDrawable(TintedDrawables.getTinted(DrawableIds.tariffIcon,
          getContext().getResources().getColor(ColorRes.tariffIconColor)));
      // Name, source key and cost are looked up inside tariffBlock, but the discount view further
      // down is looked up on the whole row.
      View tariffBlock = view.findViewById(ViewIds.tariffBlock);
      ((TextView) tariffBlock.findViewById(ViewIds.tariffName)).setText(order.tariffName);
      TextView sourceKey = ((TextView) tariffBlock.findViewById(ViewIds.sourceKey));
      // The source key is shown only when the settings enable it.
      if (AppConfig.getSettings().showSourceKey) {
        sourceKey.setText(order.sourceKey);
        sourceKey.setVisibility(View.VISIBLE);
      } else sourceKey.setVisibility(View.GONE);

      ((TextView) tariffBlock.findViewById(ViewIds.cost)).setText(AppConfig.profile.formatPrice(order.cost));

      // The discount view is touched only for a positive discount; otherwise the layout default
      // stays.
      if (order.discount > 0) {
        // Visibility is set only here, so a trip with discount 0 keeps the layout's default for
        // this view.
        TextView discount = (TextView) view.findViewById(ViewIds.discount);
        discount.setVisibility(View.VISIBLE);
        discount.setText(Trip.formatDiscount(order.cost, order.discount, order.discountType));

      }


      itemsContainer.addView(view);
    }

    // Shown again only after every row has been added.
    cancelButton.setVisibility(View.VISIBLE);

  }

}
