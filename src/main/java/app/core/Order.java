/*
 * Holds a taxi order being built: the pickup, further stops, the chosen tariffs as a ";"-joined id
 * string, extra services, comment, payment method and pickup time. Tariff choice combines the
 * tariffGroups catalog with the selected and unselected id sets kept in AppConfig.registration.
 * selectTariffs writes those sets back, and updateSelectedIds rebuilds a choice from them.
 * getSortedTariffs turns selectedIds into Tariff objects, which feed getTimes, getFares, the
 * warnings and getMinArrival. Times are formatted with the pickup city's offset, or with the
 * device zone when the pickup has no city.
 */
package app.core;

import android.text.TextUtils;

import app.core.TariffCatalog.Tariff;
import app.core.TaxiOrder.AdditionalService;
import app.taxi.ui.DateUtils;
import app.util.Formatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Order implements Serializable {

  /**
   * Tariff ids separated by ";". After updateSelectedIds there is at most one per group, because
   * candidates are keyed by group, and it is "" when there is no catalog.
   */
  public String selectedIds = "";
  public ArrayList<Location> addresses = new ArrayList<>();
  public Location fromAddress;
  /**
   * Only entries whose taxiId matches the group of a currently selected tariff are returned by
   * getFares.
   */
  public HashMap<String, TaxiOrder.AdditionalService> fares = new HashMap<>();
  public String comment = "";
  public TariffCatalog tariffGroups;
  public boolean valid = true;
  public int paymentMethod = 1;
  /**
   * Starts at 0. updateTime moves it forward to the nearest offered time.
   */
  public long time = 0;
  public BindingInfo selectedCard;

  public Order(){
    resolveState();
  }

  /**
   * With rev and at least two locations, the last location becomes the pickup and the rest follow
   * in reverse; for example A,B,C gives pickup C and stops B,A. A single location always takes the
   * else branch. Each location is taken through copy().
   */
  public Order(Trip order, boolean rev){
    this.comment = order.comment;
    if(rev && order.locations.size() >1 ) {
      fromAddress = order.locations.get(order.locations.size() - 1).copy();
      for (int i = order.locations.size() - 2; i >= 0; --i)
        addresses.add(order.locations.get(i).copy());
    }
    else {
      fromAddress = order.locations.get(0).copy();
      for (int i = 1; i < order.locations.size(); ++i) addresses.add(order.locations.get(i).copy());
    }
    resolveState();
  }

  /**
   * Picks the smallest offered time not earlier than the current one: times 10,20,30 with time 15
   * give 20. If time is past all of them, or no times are offered, time stays unchanged.
   */
  public void updateTime() {
    if (!hasTariffs())
      return;
    List<Long> times = getTimes();
    if (times == null || times.size() == 0)
      return;
    long best = Long.MAX_VALUE;
    for (long t : times) {
      if (t < best && t >= time) {
        best = t;
      }
    }
    if (best != Long.MAX_VALUE)
      time = best;
  }

  public void updateSelectedIds() {
    if (!hasTariffs()) {
      selectedIds = "";
      return;
    }
    HashMap<String, Tariff> found = new HashMap<>();
    // Each catalog tariff whose id appears in the current string is stored under its group, so a
    // later match in the same group replaces an earlier one. The break only leaves the id loop.
    String[] split = selectedIds.split(";");
    for (ArrayList<Tariff> tariffs : tariffGroups.tariffsByService.values())
      for (Tariff tariff : tariffs)
        for (String id : split)
          if (TextUtils.equals(id, tariff.id)) {
            found.put(tariff.group, tariff);
            break;
          }

    // Nothing from the string matched the catalog. This tries the saved selected ids first, then
    // fills each service key not yet in found (whose keys are tariff groups) with that service's
    // first tariff that is not saved as unselected.
    if (found.size() == 0) {
      HashSet<String> selected = AppConfig.registration.getSelectedTariffs();
      HashSet<String> unselected = AppConfig.registration.getUnselectedTariffs();
      for (Tariff tariff : tariffGroups.getAllTariffs())
        if (selected.contains(tariff.id))
          found.put(tariff.group, tariff);
      for (Map.Entry<String, ArrayList<Tariff>> e : tariffGroups.tariffsByService.entrySet()) {
        if (!found.containsKey(e.getKey()))
          for (Tariff tariff : e.getValue())
            if (!unselected.contains(tariff.id)) {
              found.put(tariff.group, tariff);
              break;
            }
      }
    }
    // Last resort: the catalog's first tariffs.
    if (found.size() == 0) {
      Collection<Tariff> firsts = tariffGroups.getFirstTariffs();
      for (Tariff tariff : firsts)
        found.put(tariff.group, tariff);
    }
    selectedIds = TextUtils.join(";", found.values());
  }

  public ArrayList<AdditionalService> getFares() {
    HashSet<String> groups = new HashSet<>();
    // Groups come from the selected tariffs, so extras of deselected groups stay in fares but are
    // not returned.
    for (Tariff tariff : getSortedTariffs()) {
      groups.add(tariff.group);
    }
    ArrayList<AdditionalService> result = new ArrayList<>();
    for (AdditionalService service : fares.values()) {
      if (groups.contains(service.taxiId)) {
        result.add(service);
      }
    }
    return result;
  }

  /**
   * Returns null when no selected tariff has times. Returns an empty list when any selected
   * tariff's set differs in size or content from the first one with times. Otherwise returns that
   * tariff's list. Example: {10,20} with {20,10} returns the first list, but {10,20} with {10}
   * returns empty. A selected tariff without times also yields empty, through the size check.
   */
  public java.util.List<java.lang.Long> getTimes(){
    ArrayList<Tariff> tariffs = getSortedTariffs();
    Tariff withTimes = null;
    for (Tariff t : tariffs)
      if (t.extraCosts.size() > 0) {
        withTimes = t;
        break;
      }

    if (withTimes == null)
      return null;

    // у всех тарифов должен быть один и тот же набор времён
    HashSet<Long> used = new HashSet<Long>();
    for (long x : withTimes.extraCosts) {
      used.add(x);
    }
    for (Tariff t : tariffs) {
      if (t == withTimes)
        continue;
      if (t.extraCosts.size() != withTimes.extraCosts.size())
        return new ArrayList<>();
      for (long x : t.extraCosts)
        if (!used.contains(x))
          return new ArrayList<>();
    }

    return withTimes.extraCosts;
  }

  /**
   * Returns the first non-empty text in group order, or "" when there is none or no catalog.
   * getCantCreateWarning below works the same way.
   */
  public String getBeforeCreateWarning(){
    for (Tariff t : getActiveTariffs()) {
      if (!TextUtils.isEmpty(t.timeText)) {
        return t.timeText;
      }
    }
    return "";
  }

  public String getCantCreateWarning(){
    for (Tariff t : getActiveTariffs()) {
      if (!TextUtils.isEmpty(t.cantCreateWarning)) {
        return t.cantCreateWarning;
      }
    }
    return "";
  }

  public CharSequence getFareDescription(){
    // A set drops duplicate names, so the joined order is not fixed.
    HashSet<String> names = new HashSet<String>();
    for (AdditionalService f : getFares())
      names.add(f.getDisplayName());
    return Formatter.formatWithComment(TextUtils.join(", ", names), comment, ", ");
  }

  public int getMinArrival(){
    ArrayList<Tariff> tariffs = getSortedTariffs();
    // 900 is returned when no tariff is selected. Otherwise it is the smallest minAmount among the
    // selected tariffs.
    if (tariffs.size() == 0)
      return 900;

    int v = Integer.MAX_VALUE;
    for (Tariff t : tariffs)
      if (t.minAmount < v)
        v = t.minAmount;
    return v;
  }

  public String getTimeText(){
    return formatTime(time);
  }

  public String formatTime(long time) {
    return DateUtils.formatArrival(time, getCurrentOffset());
  }

  public ArrayList<Tariff> getSortedTariffs() {
    ArrayList<Tariff> result = new ArrayList<>();
    if (tariffGroups == null)
      return result;

    // Without a current city name, selectedIds is ignored and the catalog's first tariffs are
    // used. Otherwise tariffs are matched in id order, and an id found under several services adds
    // each match.
    if (!TextUtils.isEmpty(AppConfig.profile.getCurrentCity().cityName)) {
      String[] ids = selectedIds.split(";");
      for (String id : ids)
        for (ArrayList<Tariff> tariffs : tariffGroups.tariffsByService.values())
          for (Tariff tariff : tariffs)
            if (TextUtils.equals(id, tariff.id))
              result.add(tariff);
    } else
      result.addAll(tariffGroups.getFirstTariffs());

    Collections.sort(result, new Comparator<Tariff>() {
      @Override
      public int compare(Tariff tariff, Tariff tariff2) {
        return tariff.group.compareTo(tariff2.group);
      }
    });
    return result;
  }

  /**
   * Unlike getSortedTariffs, returns empty when the catalog exists but has no services.
   */
  public ArrayList<Tariff> getActiveTariffs() {
    ArrayList<Tariff> result = new ArrayList<>();
    if (!hasTariffs())
      return result;
    return getSortedTariffs();
  }

  public long getTimeZoneOffset(long time) {
    // Difference between the device offset at that instant and the order's offset. A device at +3h
    // with a pickup city at +5h gives -2h in milliseconds.
    return TimeZone.getDefault().getOffset(time) - getCurrentOffset();
  }

  public boolean hasTariffs()
  {
    return tariffGroups != null && tariffGroups.tariffsByService.size() > 0;
  }

  public boolean hasOrderDetails() {
    // Needs a non-null fromAddress; canOrder checks that first.
    return fromAddress.hasObjectName() || !TextUtils.isEmpty(fromAddress.entrance) || fromAddress.hasPosition();
  }

  public boolean areAllAddressesValid() {
    if (addresses == null || addresses.size() == 0)
      return false;

    for (Location address : addresses) {
      if (address == null || !address.hasAddressDetails())
        return false;
    }
    return true;
  }

  /**
   * Rereads the stored method and keeps it only when its feature is enabled. Methods 2 and 6 also
   * need a stored card of their kind. Any other case falls back to 1 with no card. Both
   * constructors call this.
   */
  public void resolveState()
  {
    paymentMethod = AppConfig.registration.getPaymentMethod();
    if(paymentMethod == 2 && AppConfig.profile.isCardPaymentEnabled() && AppConfig.registration.getSelectedCard() != null)
    {
      selectedCard = AppConfig.registration.getSelectedCard();
    }
    else if(paymentMethod == 6 && AppConfig.profile.isYookassaPaymentEnabled() && AppConfig.registration.getYkSelectedCard() != null)
    {
      selectedCard = AppConfig.registration.getYkSelectedCard();
    }
    else if(paymentMethod == 3 && AppConfig.profile.isSberQRPaymentEnabled())
    {
      selectedCard = null;
    }
    else if(paymentMethod == 4 && AppConfig.profile.isSberOnlinePaymentEnabled())
    {
      selectedCard = null;
    }
    else if(paymentMethod == 8 && AppConfig.registration.isOnTheHouseCorporateClient())
    {
      selectedCard = null;
    }
    else
    {
      paymentMethod = 1;
      selectedCard = null;
    }
  }

  public Long getTimeZoneId(){
    if(fromAddress == null) return null;
    if(fromAddress.city == null) return null;
    return fromAddress.city.timeZoneOffset;
  }
  public long getCurrentOffset(){
    // Falls back to the device zone's offset at the current instant.
    return getTimeZoneId() == null ? TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) : getTimeZoneId();
  }

  public Location getAddress(int i){
    // An index past the end, or a null slot, yields a new empty Location. Otherwise the result is
    // loc.copy(), not the stored element.
    Location loc = i < addresses.size() ? addresses.get(i) : null;
    return loc == null ? new Location() : loc.copy();
  }

  public boolean canOrder() {
    if (fromAddress == null)
      return false;
    if (!fromAddress.hasAddressDetails())
      return false;
    // Invalid or missing stops block ordering only when settings require all addresses.
    if (!areAllAddressesValid() && AppConfig.getSettings().requireAllAddresses)
      return false;
    if (!hasOrderDetails())
      return false;
    return true;
  }

  public void selectTariff(Tariff tariff){
    List<Tariff> tmp = new ArrayList<>();
    tmp.add(tariff);
    selectTariffs(tmp);
  }

  /**
   * Rebuilds both saved sets. Unselected becomes every catalog id not chosen now, plus earlier
   * unselected ids not chosen now. Selected keeps earlier ids that are still not unselected and
   * are not the cheapest, then adds the ids chosen now that are not the cheapest. Example: catalog
   * a,b,c, choosing b, with a saved as selected: unselected becomes {a,c}, and a is dropped from
   * selected.
   */
  public void selectTariffs(List<Tariff> tariffs){
    if (!hasTariffs())
      return;

    HashSet<String> unselected = new HashSet<>();
    HashSet<String> selected = new HashSet<>();
    for(Tariff tariff : tariffs)
    {
      selected.add(tariff.id);
    }
    //сначала пересчитаем невыбранные тарифы
    //по текущему каталогу
    for (Map.Entry<String, ArrayList<Tariff>> entriy : tariffGroups.tariffsByService.entrySet()) {
      for (Tariff t : entriy.getValue()) {
        if (!selected.contains(t.id))
          unselected.add(t.id);
      }
    }
    //добавляем те, которые уже был отмечены ранее невыбранными
    HashSet<String> tmp = AppConfig.registration.getUnselectedTariffs();
    for (String t : tmp) {
      if (!selected.contains(t))
        unselected.add(t);
    }

    //сохраняем в настройках
    AppConfig.registration.setUnselectedTariffs(unselected);

    //теперь выбранные
    HashSet<String> tmpSelected = new HashSet<>();
    //сначала те, которые уже были ранее выбранны
    HashSet<String> selectedTariffs = AppConfig.registration.getSelectedTariffs();
    for (String selectedTariff : selectedTariffs)
      if (!unselected.contains(selectedTariff) && !tariffGroups.isCheapestTariff(selectedTariff))
        tmpSelected.add(selectedTariff);
    //добавляем те, которые выбраны сейчас и не самые дешевые
    for (Tariff selectedTariff : tariffs)
      if (!tariffGroups.isCheapestTariff(selectedTariff.id))
        tmpSelected.add(selectedTariff.id);
    AppConfig.registration.setSelectedTariffs(tmpSelected);
    // Uses the order of the list passed in, not the catalog order.
    selectedIds = TextUtils.join(";", tariffs);
  }

  public void setAddress(Location location, int i){
    // Pads with empty Locations. With size 1 and i=3, three are appended, then index 3 is
    // replaced, leaving 1 and 2 empty.
    while(addresses.size() <= i)
      addresses.add(new Location());
    addresses.set(i, location);
  }
}
