/*
 * Hosts the client's screens as fragments in a single container, with a toolbar and an optional
 * side drawer. A screen is requested as a ScreenAction plus a params bundle in the launching or a
 * new intent, and showFragment swaps it in, handling the back stack through the clear_stack and
 * skip_stack bundle flags. Drawer menu choices are mostly passed on to Navigator. Between onResume
 * and onPause the activity is registered as the profile's OrderCallback, and server progress codes
 * trigger queued alerts, a rate prompt or a support-messages prompt, each guarded by flags kept in
 * AppConfig.profile. A Handler staggers delayed work after resume, and onPause drops every pending
 * post.
 */
package com.braladex.taxiclient.activities;

import app.core.AppPreferences;
import app.core.BoolIds;
import app.core.DrawableIds;
import app.core.SupportMessage;
import app.core.LayoutIds;
import app.core.Order;
import app.core.OrderCallback;
import app.core.SupportTicket;
import app.core.Palette;
import app.core.ResourceIdsSecondary;
import app.core.StatusMessage;
import app.core.Strings;
import app.core.AppConfig;
import app.core.TaxiInfo;
import app.core.ViewIds;

import app.orders.ui.AboutFragment;
import app.orders.ui.AddressDetailFragment;
import app.orders.ui.AddressPickerFragment;
import app.orders.ui.CommentFragment;
import app.orders.ui.AssetPageFragment;
import app.orders.ui.AutoTimeFragment;
import app.orders.ui.CalcPriceFragment;
import app.orders.ui.CardBindingFragment;
import app.orders.ui.YkCardBindingFragment;
import app.orders.ui.CashbackFragment;
import app.orders.ui.ConditionalFragment;
import app.orders.ui.EntranceFragment;
import app.orders.ui.OrderDetailFragment;
import app.orders.ui.TripDetailFragment;
import app.orders.ui.OrderFragment;
import app.orders.ui.OrderHistoryFragment;
import app.orders.ui.OrderSurchargeFragment;
import app.orders.ui.PlaceholderFragment;
import app.orders.ui.PrepaymentDetailsFragment;
import app.orders.ui.RegisterFragment;
import app.orders.ui.RouteSelectFragment;
import app.orders.ui.ServicePickerFragment;
import app.orders.ui.CurrentOrdersFragment;
import app.orders.ui.SupportTicketFragment;
import app.orders.ui.SupportTicketsFragment;
import app.orders.ui.TariffListFragment;
import app.orders.ui.TextInfoFragment;

import app.server.RegisterParamsResponse;
import app.server.ResultMessage;
import app.server.ServerResponse;

import app.taxi.ui.Navigator;
import app.taxi.ui.Navigator.ScreenAction;
import app.taxi.ui.TextStyler;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.ValueCache;

import app.ui.adapters.MenuAdapter;

import app.base.App;
import app.common.Browser;

import app.util.Formatter;
import app.util.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braladex.taxiclient.fragments.NavigationFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationFragment.MenuListener, OrderCallback {
   /**
    * True while a notification dialog from checkNotifications is open. Every button and cancel
    * path resets it, and the delayed check returns early while it is set, so only one alert dialog
    * shows at a time.
    */
   private boolean alertShowing;
   /**
    * Created in onCreate only when the drawer is enabled and null otherwise, so it is used only
    * behind a drawerEnabled check.
    */
   private ActionBarDrawerToggle drawerToggle;
   /**
    * Theme id read in onCreate before super.onCreate and handed back to TextStyler.restoreTheme on
    * every resume.
    */
   private int themeId;
   /**
    * Runs the delayed notification checks and resume prompts on the thread that created the
    * activity; onPause clears all of them.
    */
   Handler handler = new Handler();
   /**
    * Read from the screenLayoutShowMenu boolean resource; false leaves drawerLayout and
    * drawerToggle null.
    */
   private boolean drawerEnabled;
   private Toolbar toolbar;
   private DrawerLayout drawerLayout;
   /**
    * True while the toolbar shows an up arrow instead of the drawer button; changed only through
    * setNavigationMode.
    */
   private boolean navigationMode;

   /**
    * Only when the profile reports a phone, sets the music stream to 70 percent of its maximum,
    * rounded. For a maximum of 15 that is round(10.5) = 11. Any exception is logged and the
    * activity carries on.
    */
   private void adjustVolume() {
      try {
         // The hardware volume keys control the music stream on this screen.
         this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
         if (!AppConfig.profile.hasPhone()) {
            return;
         }

         AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
         int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         int volume = (int)Math.round(maxVolume * 0.7D);
         audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
      } catch (Exception ex) {
         Logger.error(ex);
      }
   }

   /**
    * Runs only when newMessagesState is 2. Every exit (OK, cancel, or nothing to show) sets it back to 0,
    * so the prompt does not repeat on the next resume or progress event.
    */
   private void showSupportMessagesDialog() {
      if (AppConfig.profile.newMessagesState != 2) {
         return;
      }
      // When a support screen is already on top, the prompt is skipped and the flag is cleared.
      if (isOnSupportScreen()) {
         AppConfig.profile.newMessagesState = 0;
         return;
      }
      // With more than one key, a summary dialog shows the count. The count is used both as the
      // number and to pick the plural word. With zero or one key, the single matching ticket is
      // shown instead.
      if (AppConfig.profile.newMessageKeys.size() > 1) {
         String template = getString(Strings.activeOrdersMessage);
         String message = String.format(template, AppConfig.profile.newMessageKeys.size(), Formatter.plural(
                          AppConfig.profile.newMessageKeys.size(),
                          getString(Strings.ordersOne),
                          getString(Strings.ordersFew),
                          getString(Strings.ordersMany)));
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
         builder.setMessage(message);
         builder.setPositiveButton(Strings.buttonOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               AppConfig.profile.newMessagesState = 0;
               Navigator.openSupportTickets();
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               AppConfig.profile.newMessagesState = 0;
            }
         });
         AppConfig.playSound(ResourceIdsSecondary.soundAlert);
         builder.show();
      } else {
         // getMatchingTicket may return null, and a ticket may have no active entry; both cases
         // clear the flag without showing anything.
         final SupportTicket active = AppConfig.profile.getMatchingTicket();
         if (active == null) {
            AppConfig.profile.newMessagesState = 0;
            return;
         }
         SupportMessage entry = active.findActiveEntry();
         if (entry == null) {
            AppConfig.profile.newMessagesState = 0;
            return;
         }
         String message = entry.label;
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
         builder.setTitle(Strings.orderDialogTitle).setMessage(message);
         builder.setPositiveButton(Strings.buttonOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               AppConfig.profile.newMessagesState = 0;
               // active is final so this listener can still open that ticket by its title and
               // order number after the dialog closes.
               Navigator.openSupportTicket(active.title, active.orderNumber, true);
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               AppConfig.profile.newMessagesState = 0;
            }
         });
         AppConfig.playSound(ResourceIdsSecondary.soundAlert);
         builder.show();
      }
   }

   /**
    * Keeps only services that have a tariff description. With none the menu choice does nothing.
    * With exactly one, its description opens directly by service name. With two or more, a list
    * screen lets the user choose.
    */
   private void showTariffDescription() {
      List<TaxiInfo> items = new ArrayList();
      List<TaxiInfo> sourceItems = AppConfig.registration.getTaxiServicesInfo();
      Iterator iterator = sourceItems.iterator();

      while(iterator.hasNext()) {
         TaxiInfo item = (TaxiInfo)iterator.next();
         if (item.hasTariffDescription) {
            items.add(item);
         }
      }

      if (items.size() == 0) {
         return;
      }

      if (items.size() == 1) {
         String service = ((TaxiInfo)items.get(0)).serviceName;
         Navigator.openDescription("getClientTariffDescription2", Strings.menuTariffDescription, service, true);
      } else {
         Navigator.openTariffDescription();
      }

   }

   /**
    * Exits at once when the exit-question preference is off; otherwise asks first, and Cancel only
    * closes the dialog.
    */
   private void confirmExit() {
      if (!AppPreferences.isExitQuestionEnabled()) {
         this.exitApp();
      } else {
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
         builder.setTitle(Strings.exitTitle).setMessage(Strings.exitMessage).setIcon(android.R.drawable.ic_dialog_alert);
         builder.setPositiveButton(Strings.buttonExit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               MainActivity.this.exitApp();
            }
         });
         builder.setNegativeButton(Strings.buttonCancel, null).show();
      }
   }

   /**
    * In navigation mode the drawer is locked closed so it cannot be swiped open, the drawer
    * indicator gives way to the up arrow, and the toolbar's navigation button acts as Back.
    * Leaving the mode unlocks the drawer, brings the indicator back and removes the click listener
    * so the toggle handles taps itself again. Needs drawerToggle and drawerLayout, so it is
    * reached only through animateDrawerButton, which returns early without a drawer.
    */
   private void setNavigationMode(boolean mode) {
      this.navigationMode = mode;
      if (this.navigationMode) {
         this.drawerToggle.setDrawerIndicatorEnabled(false);
         this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
         this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         this.getSupportActionBar().setHomeButtonEnabled(true);
         this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               MainActivity.this.onBackPressed();
            }
         });
      } else {
         this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
         this.getSupportActionBar().setHomeButtonEnabled(false);
         this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
         this.drawerToggle.setDrawerIndicatorEnabled(true);
         this.drawerToggle.setToolbarNavigationClickListener(null);
      }
   }

   /**
    * True when at least one service in the profile has a dispatcher phone; an alert offers a
    * dispatcher call only then.
    */
   private boolean hasDispatcherPhones() {
      return AppConfig.profile.getServicesWithDispatcherPhone().size() > 0;
   }

   /**
    * Prefers the dispatcher phone of the current order. Without one, it falls back to the services
    * that list a dispatcher phone. With none it does nothing, with one it dials straight away, and
    * with two or more it shows a list of service names so the user picks which to call.
    */
   private void callDispatcher() {
      String phone = AppConfig.profile.getOrderDispatcherPhone();
      if (!TextUtils.isEmpty(phone)) {
         AppConfig.dialPhone(phone);
      } else {
         final List<TaxiInfo> payments = AppConfig.profile.getServicesWithDispatcherPhone();
         if (payments.size() == 0) {
            return;
         }
         if (payments.size() == 1) {
            AppConfig.dialPhone(((TaxiInfo)payments.get(0)).dispatcherPhone);
         } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(this.getString(Strings.callDispatcherTitle));
            String[] services = new String[payments.size()];

            for(int i = 0; i < payments.size(); ++i) {
               TaxiInfo payment = (TaxiInfo)payments.get(i);
               String service = payment.serviceName;
               services[i] = service;
            }

            builder.setItems(services, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int i) {
                  // The dialog's items were built from payments in the same order, so the tapped
                  // index selects the service at that position.
                  if (i >= 0 && i < payments.size()) {
                     TaxiInfo service = (TaxiInfo)payments.get(i);
                     AppConfig.dialPhone(service.dispatcherPhone);
                  }
               }
            });
            builder.create().show();
         }
      }
   }

   private void exitApp() {
      this.finish();
      AppConfig.shutdown();
   }

   /**
    * Looks only at the fragment currently in the container, so a support screen lower in the back
    * stack does not count.
    */
   private boolean isOnSupportScreen() {
      Fragment top = this.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
      if (top == null) {
          return false;
      }
      if (top instanceof SupportTicketFragment)
      {
         return true;
      }
      return top instanceof SupportTicketsFragment;
   }

   /**
    * Maps the intent's ScreenAction extra to a screen. Without a params bundle the intent is
    * ignored entirely, even for Menu and CallToDisp, which do not use it. Other actions show a
    * fragment with the bundle as its arguments, so the bundle's clear_stack and skip_stack flags
    * decide how the back stack is handled. CallToDisp starts the dispatcher call and Menu opens
    * the drawer instead. Actions not listed do nothing.
    */
   private void handleIntentAction(Intent intent) {
      ScreenAction action = (ScreenAction)intent.getSerializableExtra("action");
      Bundle args = intent.getBundleExtra("params");
      if (args == null) {
         return;
      }
      switch (action) {
         case FromAddressMap:
            showFragment(RouteSelectFragment.class, args);
            break;
         case FromAddress:
            showFragment(OrderFragment.class, args);
            break;
         case Comment:
            showFragment(CommentFragment.class, args);
            break;
         case Entrance:
            showFragment(EntranceFragment.class, args);
            break;
         case ToAddress: 
            showFragment(AddressPickerFragment.class, args);
            break;
         case ToAddressMap: 
            showFragment(AddressDetailFragment.class, args);
            break;
         case Order:
            showFragment(CalcPriceFragment.class, args);
            break;
         case ChoiceTariff:
            showFragment(TariffListFragment.class, args);
            break;
         case ChoiceReqTime:
            showFragment(AutoTimeFragment.class, args);
            break;
         case Register:
            showFragment(RegisterFragment.class, args);
            break;
         case MyRoutes:
            showFragment(PlaceholderFragment.class, args);
            break;
         case MyOrders:
            showFragment(OrderHistoryFragment.class, args);
            break;
         case Description:
            showFragment(TextInfoFragment.class, args);
            break;
         case TaxiListDescription:
            showFragment(ServicePickerFragment.class, args);
            break;
         case DescriptionWeb:
            showFragment(AssetPageFragment.class, args);
            break;
         case CurrentOrders:
            showFragment(CurrentOrdersFragment.class, args);
            break;
         case MyOrdersDetail:
            showFragment(TripDetailFragment.class, args);
            break;
         case CallToDisp:
            callDispatcher();
            break;
         case About:
            showFragment(AboutFragment.class, args);
            break;
         case SupportTicket:
            showFragment(SupportTicketFragment.class, args);
            break;
         case SupportTickets:
            showFragment(SupportTicketsFragment.class, args);
            break;
         case CurrentOrder:
            showFragment(OrderDetailFragment.class, args);
            break;
         case CardBinding:
            showFragment(CardBindingFragment.class, args);
            break;
         case YKCardBinding:
            showFragment(YkCardBindingFragment.class, args);
            break;
         case IncreaseOrderCost:
            showFragment(OrderSurchargeFragment.class, args);
            break;
         case Menu:
            drawerLayout.openDrawer(Gravity.LEFT);
            break;
         case TaxiServerCashback:
            showFragment(CashbackFragment.class, args);
            break;
         case MakePrepayment:
            showFragment(PrepaymentDetailsFragment.class, args);
            break;
      }
   }

   /**
    * Refreshes orders, brings the toolbar fully back into view, then replaces the container's
    * fragment with a new instance of frgClass tagged with its class name. frgClass needs a public
    * no-argument constructor. Any failure is printed and the current screen stays.
    */
   private void showFragment(Class<? extends Fragment> frgClass, Bundle args) {
      try {
         AppConfig.orders.refresh();
         FragmentManager fm = getSupportFragmentManager();
         toolbar.setTranslationY(0);
         // skip_stack names the back-stack entry SKIP_ON_BACK_PRESSED, the name onBackPressed pops
         // through. clear_stack empties the whole stack first.
         boolean skipOnBackPressed = args != null && args.getBoolean("skip_stack", false);
         boolean clearStack = args != null && args.getBoolean("clear_stack", false);
         if (clearStack && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
         }
         Fragment f = frgClass.newInstance();
         f.setArguments(args);
         FragmentTransaction transaction = fm.beginTransaction();
         transaction.replace(ViewIds.fragmentContainer, f, f.getClass().getName());
         // With clear_stack the transaction stays off the back stack, so the new screen is the
         // root and Back from it reaches the task-root handling in onBackPressed.
         if (!clearStack) {
            transaction.addToBackStack(skipOnBackPressed ? "SKIP_ON_BACK_PRESSED" : null);
         }
         transaction.commit();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * INVISIBLE keeps the toolbar's space in the layout rather than removing it.
    */
   public void setToolbarVisible(boolean visible) {
      toolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * rateDialogShown is a once-per-resume guard. It is set here and cleared in onResume, so the 400
    * ms post and progress code 1 together show at most one dialog.
    */
   public void showRateDialog() {
      if (AppConfig.profile.rateDialogShown) {
         return;
      }

      AppConfig.profile.rateDialogShown = true;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
      builder.setTitle(Strings.rateTitle).setMessage(Strings.rateMessage).setIcon(android.R.drawable.ic_dialog_alert);
      // Rate opens the app's store details page for this package name through an ACTION_VIEW
      // intent. There is no negative button, so dismissing only closes the dialog and the flag
      // stays set.
      builder.setPositiveButton(Strings.buttonRate, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("https://play.google.com/store/apps/details?id=");
            stringBuilder.append(MainActivity.this.getApplicationContext().getPackageName());
            intent.setData(Uri.parse(stringBuilder.toString()));
            MainActivity.this.startActivity(intent);
         }
      });
      builder.show();
   }

   /**
    * Waits one second, then shows the profile's first queued alert unless one is already open.
    * Because the work is posted through handler, onPause cancels a check that has not run yet. OK
    * and confirm remove the alert and check again, which walks the queue one alert at a time.
    */
   public void checkNotifications() {
      this.handler.postDelayed(new Runnable() {
         public void run() {
            if (MainActivity.this.alertShowing) {
               return;
            }
            final StatusMessage alert = AppConfig.profile.getFirstAlert();
            if (alert == null) {
               return;
            }
            AppConfig.playSound(ResourceIdsSecondary.soundAlert);
            // Set before showing, so any check that runs while this dialog is open returns early.
            alertShowing = true;
            // Two cases share this dialog: an alert that asks for the dispatcher while a dispatcher
            // phone exists. "Later" removes the alert and calls the dispatcher. OK removes it and
            // checks again, so queued alerts appear one after another.
            if (alert.needDispatcherCall && MainActivity.this.hasDispatcherPhones()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
               builder.setTitle("Уведомление").setMessage(alert.message);
               builder.setNegativeButton(App.loadString(Strings.buttonLater), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     alertShowing = false;
                     AppConfig.profile.removeAlert(alert);
                     MainActivity.this.callDispatcher();
                  }
               });
               builder.setPositiveButton(App.loadString(Strings.buttonOk), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     alertShowing = false;
                     AppConfig.profile.removeAlert(alert);
                     MainActivity.this.checkNotifications();
                  }
               });
               // Dismissing it with Back or outside the dialog only clears the flag, so the alert
               // shows again.
               builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     alertShowing = false;
                  }
               });
               builder.show();
            } else {
               // Confirming removes the alert and checks for the next one. Declining, also with Back
               // or outside the dialog, only clears the flag, so the alert shows again on the next
               // check.
               Logger.showConfirm(MainActivity.this, "Уведомление", alert.message, new Runnable() {
                  public void run() {
                     alertShowing = false;
                     AppConfig.profile.removeAlert(alert);
                     MainActivity.this.checkNotifications();
                  }
               }, new Runnable() {
                  public void run() {
                     alertShowing = false;
                  }
               });
            }
         }
      }, 1000L);
   }

   /**
    * Animates the drawer button between the drawer icon and the up arrow by feeding slide offsets
    * to drawerToggle over 300 ms, 0 to 1 for mode true and 1 to 0 for false. Does nothing when
    * already in the requested mode or when there is no drawer.
    */
   public void animateDrawerButton(final boolean mode) {
      if (navigationMode == mode) {
         return;
      }
      if (!drawerEnabled) {
         return;
      }

      ValueAnimator animator;
      if (mode) {
         animator = ValueAnimator.ofFloat(0.0f, 1.0f);
      } else {
         animator = ValueAnimator.ofFloat(1.0f, 0.0f);
      }
      animator.setDuration(300);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float number = (float)animation.getAnimatedValue();
            // Only the offset is passed on; no drawer view is given.
            drawerToggle.onDrawerSlide(null, number);
         }
      });
      // Navigation mode turns on only when the animation ends, so the indicator stays enabled
      // while it morphs toward the arrow. It turns off at the start, so the indicator is enabled
      // again before the icon animates back.
      animator.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (mode) {
               setNavigationMode(true);
            }
         }

         @Override
         public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            if (!mode) {
               setNavigationMode(false);
            }
         }
      });
      animator.start();
   }

   /**
    * Handles only the getRegisterDeviceParams reply. That reply is cast to RegisterParamsResponse,
    * its register type sets the profile's display mode, and then the register screen opens.
    * Replies to other commands are ignored here.
    */
   @Override
   public void onSuccess(ServerResponse response) {
      switch (response.getCommand()) {
         case "getRegisterDeviceParams":
            RegisterParamsResponse paramsResponse = (RegisterParamsResponse)response;
            AppConfig.profile.setDisplayMode(paramsResponse.registerType);
            Navigator.openRegister(false);
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Checks run in order: an open drawer closes first, then a ConditionalFragment that handles it
    * consumes back, then the back stack is used. drawerLayout is null when the menu layout is off.
    */
   @Override
   public void onBackPressed() {
      FragmentManager fm = getSupportFragmentManager();

      Fragment f = fm.findFragmentById(ViewIds.fragmentContainer);
      if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
         drawerLayout.closeDrawers();
         return;
      }
      if (f instanceof ConditionalFragment) {
         ConditionalFragment c = (ConditionalFragment)f;
         if (c.onBackPressed()) {
            toolbar.setTranslationY(0);
            return;
         }
      }
      // The named pop removes the newest SKIP_ON_BACK_PRESSED entry and everything above it. Then
      // the count is checked again and one more pop is requested if it is positive. With no named
      // entry the first pop finds nothing, and only a single screen is popped.
      if (fm.getBackStackEntryCount() > 0) {
         fm.popBackStack("SKIP_ON_BACK_PRESSED", FragmentManager.POP_BACK_STACK_INCLUSIVE);
         if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
         }
      } else {
         // With an empty back stack, normal Back finishes this activity when it is not the task
         // root. At the task root it asks to exit on the route selection screen, on an order
         // detail screen outside multi-order mode, or on the order screen when settings do not
         // allow going back to it. Otherwise it opens the current order when orders exist outside
         // multi-order mode, or else the default screen.
         if (isTaskRoot() == false) {
            super.onBackPressed();
         } else if ((f instanceof RouteSelectFragment)
                 || (f instanceof OrderDetailFragment) && !AppConfig.profile.isMultiOrder()
                 || (f instanceof OrderFragment && !AppConfig.getSettings().backToOrderAllowed)) {
            confirmExit();
         } else if (AppConfig.profile.hasOrders() && !AppConfig.profile.isMultiOrder()) {
            Navigator.openCurrentOrder();
         } else {
            Navigator.openDefault();
         }
      }
      // Resets any toolbar shift so the toolbar is fully visible on whichever screen Back leads
      // to.
      toolbar.setTranslationY(0);
   }

   /**
    * Done before super.onCreate: the overlay action bar feature, which must be requested before
    * setContentView; a portrait lock on screens that are not large; app initialisation; volume
    * setup; and reading the theme id.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
      if (!AppConfig.isLargeScreen()) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      AppConfig.initApp();

      adjustVolume();
      themeId = TextStyler.getThemeId(this);
      super.onCreate(savedInstanceState);

      TextStyler.initTheme();

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(LayoutIds.main);

      toolbar = findViewById(ViewIds.toolbar);
      setSupportActionBar(toolbar);

      // The home-as-up indicator uses the ic_dehaze_black drawable tinted with the cached toolbar
      // color.
      Drawable icon = TintedDrawables.getTinted(DrawableIds.ic_dehaze_black, ValueCache.get(Palette.toolbarColor));

      getSupportActionBar().setHomeAsUpIndicator(icon);

      drawerEnabled = getResources().getBoolean(BoolIds.screenLayoutShowMenu);
      if (drawerEnabled) {
         drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayout);
         drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                 toolbar, Strings.drawerOpen, Strings.drawerClose) {
            @Override
            public void onDrawerStateChanged(int newState) {
               super.onDrawerStateChanged(newState);
               // Hide the keyboard while the drawer moves
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               if (imm != null) {
                  View currentFocus = getCurrentFocus();
                  if (currentFocus != null) {
                     imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                  }
               }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
               super.onDrawerSlide(drawerView, slideOffset);
            }
         };

         drawerLayout.setDrawerListener(drawerToggle);
         // syncState matches the toggle icon to the drawer's current open or closed state.
         drawerToggle.syncState();
      }

      // When launched with an action, clear_stack is forced into its params, so the requested
      // screen becomes the root screen.
      Object action = getIntent().getSerializableExtra("action");
      if (action != null) {
         Bundle params = getIntent().getBundleExtra("params");
         params.putBoolean("clear_stack", true);
         handleIntentAction(getIntent());
      } else {
         // onSaveInstanceState puts restartActivity. When it is present, the fragment manager
         // restores the saved screens, so no starting screen is opened. Otherwise a draft that can
         // be ordered reopens the order screen, and the default screen opens in all other cases.
         boolean restoring = savedInstanceState != null && savedInstanceState.containsKey("restartActivity");
         if (!restoring) {
            if (AppConfig.profile.hasDraft() && AppConfig.profile.getOrderDraft().canOrder()) {
               Navigator.openOrder(true);
            } else {
               Navigator.openDefault();
            }
         }
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * Unlike onCreate, clear_stack is not forced here, so a screen requested through a new intent
    * is pushed on the back stack unless its params say otherwise.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      handleIntentAction(intent);
   }

   /**
    * Undoes the registration from onResume, stops location, and removes all handler callbacks,
    * which cancels pending notification checks and any delayed resume prompt not yet run.
    */
   @Override
   protected void onPause() {
      AppConfig.profile.removeListener(this);
      AppConfig.stopLocation();
      handler.removeCallbacksAndMessages(null);
      super.onPause();
   }

   /**
    * Request code 1 always re-enables the registration prompt. Location starts only when at least
    * two permissions were requested and the first two were granted. The registration dialog then
    * shows whenever settings still ask for it, granted or not. Other codes go to the default
    * handling.
    */
   @TargetApi(23)
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            AppConfig.enableRegistrationPrompt();
            if (permissions.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
               AppConfig.initLocation(this);
            }
            if (AppConfig.getSettings().needPromptRegistration) {
               AppConfig.showRegistrationDialog();
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
   }

   /**
    * Restores the order draft saved under creatingOrder. With no saved draft, the profile's
    * current draft is left untouched.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      Order order = (Order)savedInstanceState.getSerializable("creatingOrder");
      if (order != null) {
         AppConfig.profile.setOrderDraft(order);
      }
   }

   /**
    * Clears rateDialogShown first so one rate prompt is allowed per resume, then re-initialises
    * the app, registers this activity for profile callbacks and refreshes orders. The three posts
    * run 400, 500 and 600 ms later in that order: the rate prompt when the version is obsolete,
    * the permission request, then the support-messages prompt.
    */
   @Override
   protected void onResume() {
      AppConfig.profile.rateDialogShown = false;

      AppConfig.initApp();
      Navigator.hideKeyboard();

      super.onResume();
      AppConfig.profile.addListener(this);

      AppConfig.orders.refresh();
      TextStyler.restoreTheme(this, themeId);
      AppConfig.initLocation(this);

      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            if (AppConfig.profile.isVersionObsolete()) {
               showRateDialog();
            }
         }
      }, 400);
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            AppConfig.requestPermissions();
         }
      }, 500);
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            showSupportMessagesDialog();
         }
      }, 600);
   }

   /**
    * restartActivity tells onCreate that saved screens exist, so it skips opening a starting
    * screen. The draft is stored as a Serializable for onRestoreInstanceState.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      outState.putBoolean("restartActivity", true);
      if (AppConfig.profile.hasDraft()) {
         outState.putSerializable("creatingOrder", AppConfig.profile.getOrderDraft());
      }
      super.onSaveInstanceState(outState);
   }

   /**
    * Errors reported through the callback are ignored by this activity.
    */
   @Override
   public void onError(ResultMessage message) {
   }

   /**
    * Acts on only three progress codes: 4 checks queued alerts, 1 offers the rate prompt when the
    * version is obsolete, and 15 offers the support-messages prompt. Every other code is ignored.
    */
   @Override
   public void onProgress(int code) {
      switch (code) {
         case 4:
            checkNotifications();
            break;
         case 1:
            if (AppConfig.profile.isVersionObsolete()) {
               showRateDialog();
            }
            break;
         case 15:
            showSupportMessagesDialog();
            break;
      }
   }

   /**
    * The drawer closes before any action, even for a null item. The item's titleRes picks the
    * action. A title with no match falls back to the item's fragmentClass, which is shown with an
    * empty bundle and so pushed on the back stack, and an item without a fragmentClass does
    * nothing.
    */
   @Override
   public void onMenuItemSelected(MenuAdapter.MenuItem2 item) {
      Integer id = null;
      if (item != null) {
         id = item.titleRes;
      }

      if (drawerLayout != null) {
         drawerLayout.closeDrawers();
      }

      if (id == null) {
         return;
      }
      if (id == Strings.menuHome) {
         // Going home discards any order draft first.
         AppConfig.profile.clearOrderDraft();
         Navigator.openHome();
      } else if (id == Strings.menuCurrentOrder) {
         Navigator.openCurrentOrder();
      } else if (id == Strings.menuCurrentOrders) {
         Navigator.openCurrentOrders();
      } else if (id == Strings.menuMyRoutes) {
         Navigator.openMyRoutes();
      } else if (id == Strings.menuCashbackInfo) {
         AppConfig.orders.updateRequestTime();
         Navigator.openCashbackDescription();
      } else if (id == Strings.menuCashback || id == Strings.menuCashbackAlt) {
         Navigator.openCashback();
      } else if (id == Strings.menuTariffDescription) {
         showTariffDescription();
      } else if (id == Strings.menuMyOrders) {
         Navigator.openMyOrders();
      } else if (id == Strings.menuCallDispatcher) {
         Navigator.openCallToDisp();
      } else if (id == Strings.menuAbout) {
         Navigator.openAbout();
      } else if (id == Strings.menuSupportTickets) {
         Navigator.openSupportTickets();
      } else if (id == Strings.menuCardBinding) {
         // A profile payment flag decides which of the two card binding screens opens.
         if (AppConfig.profile.isYookassaPaymentEnabled()) {
            Navigator.openYkCardBinding();
         } else {
            Navigator.openCardBindingScreen();
         }
      } else if (id == Strings.menuRate) {
         // This item opens the settings' site URL in a browser rather than showing the rate
         // dialog.
         Browser.open(this, AppConfig.getSettings().siteUrl);
      } else if (id == Strings.menuSettings) {
         Navigator.openSettings();
      } else if (id == Strings.menuRegister) {
         AppConfig.onRegisterChosen();
      } else if (id == Strings.menuExit) {
         confirmExit();
      } else {
         Class<? extends Fragment> frgClass = item.fragmentClass;
         if (frgClass != null) {
            showFragment(frgClass, new Bundle());
         }
      }
   }

}
