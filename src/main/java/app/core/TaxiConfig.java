/*
 * Stores per-user app settings in the private SharedPreferences file "TaxiConfig.xml": uid,
 * first-start and client flags, map tile source, payment method, cards, tariff selections, saved
 * bindings and taxi services. Some values are cached in fields that load() fills and setters
 * update. Payment method, cards, bindings and the last pickup are read from preferences on every
 * call. Each write goes through commit(), which stores the value before returning. Until load()
 * runs, cached getters return the field initial values.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import app.base.App;
import app.util.Logger;
import app.xml.XmlWriter;
import app.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaxiConfig {

    /**
     * Every read and write helper opens this same file.
     */
    private final String prefsFileName = "TaxiConfig.xml";
    // true, если FLAG_DEBUGGABLE не установлен
    private static boolean sReleaseBuild = true;

    private Context getContext() {
        return App.getContext();
    }

    private void saveBoolean(String key, boolean value) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        mSettings.edit().putBoolean(key, value).commit();
    }

    private void saveInt(String key, int value) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        mSettings.edit().putInt(key, value).commit();
    }

    private void saveString(String key, String value) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        mSettings.edit().putString(key, value).commit();
    }

    /**
     * If the package lookup throws, sReleaseBuild keeps its previous value, true at start.
     */
    public static void initDebuggable(Context context)
    {
        try
        {
            ApplicationInfo appInfo = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).applicationInfo;
            sReleaseBuild = (0 == ( (appInfo.flags ) & ApplicationInfo.FLAG_DEBUGGABLE ) );
        }
        catch (Exception e) {
            Logger.warn(e.getMessage());
        }
    }

    public static boolean isReleaseBuild() { return sReleaseBuild; }

    /**
     * Serializes the whole list into one XML string under "ykBindings", replacing the previous
     * list.
     */
    private void saveBindings(ArrayList<BindingInfo> bindings)
    {
        saveString("ykBindings", BindingInfo.toXml(bindings));
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        // When preferences are unavailable, these readers return false, 0 or "" rather than the
        // caller's default.
        if(mSettings == null) return false;
        return mSettings.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if(mSettings == null) return 0;
        return mSettings.getInt(key, defaultValue);
    }

    private String getString(String key) {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if(mSettings == null) return "";
        return mSettings.getString(key, "");
    }

    private String getStringOrDefault(String key, String defaultValue)
    {
        SharedPreferences mSettings = getContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        if(mSettings == null)
            return "";

        return mSettings.getString(key, defaultValue);
    }

    public void setUid(String uid)
    {
        saveString("Uid", uid);
        // Preferences are written first, then the cache, so getUid sees the new value.
        this.uid = uid;
    }

    public void setFirstStart(boolean firstStart)
    {
        this.firstStart = firstStart;
        saveBoolean("firstStart", firstStart);
    }

    public void setMultyOrderClient(boolean isMultyOrderClient)
    {
        saveBoolean("IsMultyOrderClient", isMultyOrderClient);
        this.isMultyOrderClient = isMultyOrderClient;
    }

    public void setOnTheHouseCorporateClient(boolean isOnTheHouseCorporateClient)
    {
        saveBoolean("IsOnTheHouseCorporateClient", isOnTheHouseCorporateClient);
        this.isOnTheHouseCorporateClient = isOnTheHouseCorporateClient;
    }

    public void setLastFromAddress(Location address)
    {
        saveString("lastFromAddress", address.toXmlString());
    }

    public void setLastFromCity(String city)
    {
        saveString("lastFromCity", city);
    }

    public void setMapTileSrc(String src)
    {
        this.mapTileSrc = src;
        saveString("mapTileSrc", src);
    }

    /**
     * Stores the method, then clears any card that does not belong to it. Method 2 keeps only
     * selectedCard, 6 keeps only ykSelectedCard, and any other method clears both.
     */
    public void setPaymentMethod(int paymentMethod)
    {
        saveInt("paymentMethod", paymentMethod);
        if(paymentMethod != 2)
            setSelectedCard(null);
        if(paymentMethod != 6)
            setYkSelectedCard(null);
    }

    public void setSelectedCard(BindingInfo card)
    {
        try
        {
            XmlWriter paymentCard = null;
            // A null card is stored as "", which getSelectedCard reads as no card. If XML writing
            // throws, the error is logged and nothing is saved.
            if(card != null)
            {
                paymentCard = new XmlWriter();
                card.writeXml(paymentCard);
                paymentCard.finish();
            }
            saveString("selectedCard", paymentCard == null ? "" : paymentCard.toXmlString());
        }
        catch(Exception e)
        {
            Logger.error(e);
        }
    }

    public void setSelectedTariffs(HashSet<String> selectedTariffs)
    {
        // The cache gets its own copy of the set. The stored string is "" for an empty set, and
        // its order follows the set's iteration.
        this.selectedTariffs = new HashSet<>(selectedTariffs);
        saveString("selectedTariffs", selectedTariffs.size() == 0 ? "" : TextUtils.join(";", selectedTariffs));
    }

    public void setTaxiServicesInfo(List<TaxiInfo> data)
    {
        try
        {
            // The cache is assigned before serializing, so if toXml throws the cache holds the new
            // list while preferences keep the old string.
            taxiServices = data;
            saveString("taxiServicesInfo", TaxiInfo.toXml(data));
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    public void setUnselectedTariffs(HashSet<String> unselectedTariffs)
    {
        this.unselectedTariffs = new HashSet<>(unselectedTariffs);
        saveString("unselectedTariffs", unselectedTariffs.size() == 0 ? "" : TextUtils.join(";", unselectedTariffs));
    }

    public void setYkSelectedCard(BindingInfo card)
    {
        try
        {
            XmlWriter paymentCard = null;
            if(card != null)
            {
                paymentCard = new XmlWriter();
                card.writeXml(paymentCard);
                paymentCard.finish();
            }
            saveString("ykSelectedCard", paymentCard == null ? "" : paymentCard.toXmlString());
        }
        catch(Exception e)
        {
            Logger.error(e);
        }
    }

    public void addBinding(BindingInfo newBinding)
    {
        // Reads the stored list afresh. A binding whose bindingId is already stored is ignored.
        ArrayList<BindingInfo> bindings = getBindings();
        for(BindingInfo binding : bindings)
        {
            if (binding.bindingId.equals(newBinding.bindingId)) {
                return;
            }
        }
        bindings.add(newBinding);
        saveBindings(bindings);
    }

    public ArrayList<BindingInfo> getBindings()
    {
        String data = getStringOrDefault("ykBindings", "");
        ArrayList<BindingInfo> bindings = new ArrayList<>();

        if(TextUtils.isEmpty(data))
        {
            return bindings;
        }

        try
        {
            Document xml = XmlUtils.parseXml(data);
            List<Element> elements = XmlUtils.getElementsByTagName(xml, "BindingInfo");
            for(Element el : elements)
            {
                bindings.add(BindingInfo.fromXml(el));
            }
        }
        catch(Exception e)
        {
            // Any parse failure discards all entries, including those already parsed, and returns
            // an empty list.
            Logger.error(e);
            return new ArrayList<>();
        }
        return bindings;
    }

    public void removeBinding(String id)
    {
        ArrayList<BindingInfo> bindings = getBindings();
        // Removes only the first matching entry, and saves only when one was found.
        for(int i=0;i<bindings.size();i++)
        {
            if(bindings.get(i).bindingId.equals(id))
            {
                bindings.remove(i);
                saveBindings(bindings);
                break;
            }
        }
    }

    public void clearUser()
    {
        // Resets only uid and the first-start flag; the other keys stay stored.
        setUid("");
        setFirstStart(false);
    }

    private String uid;
    public boolean isFirstStart()
    {
        return firstStart;
    }
    public boolean isMultyOrderClient() {
        return isMultyOrderClient;
    }
    public boolean isOnTheHouseCorporateClient() {
        return isOnTheHouseCorporateClient;
    }
    public Location getLastFromAddress(){
        // A null default makes a missing key return null instead of an empty Location.
        String data = getStringOrDefault("lastFromAddress", null);
        if(TextUtils.isEmpty(data)) return null;
        return Location.parseLocation(data);
    }
    public boolean hasSavedFromAddress() {
        return getLastFromAddress() != null;
    }

    /**
     * Nothing turns the pickup auto-save off per user; Settings.saveAddress switches it for the
     * app.
     */
    public boolean isAutoSaveEnabled() {
        return true;
    }
    public String getLastFromCity(){
        return getString("lastFromCity");
    }
    public String getMapTileSrc() { return mapTileSrc; }
    public int getPaymentMethod()
    {
        // A stored selectedCard forces 2 whatever method is saved. Without a card, the saved
        // method is returned, defaulting to 1.
        if(getSelectedCard() != null)
            return 2;
        return getInt("paymentMethod", 1);
    }
    public BindingInfo getSelectedCard()
    {
        String data = getStringOrDefault("selectedCard", "");
        BindingInfo result = null;
        if(!TextUtils.isEmpty(data))
        {
            result = BindingInfo.fromXmlString(data);
        }
        return result;
    }
    public HashSet<String> getSelectedTariffs()
    {
        // Returns the cached set itself. Changes made through it are not written to preferences
        // unless passed to setSelectedTariffs. getUnselectedTariffs behaves the same.
        return selectedTariffs;
    }
    public List<TaxiInfo> getTaxiServicesInfo()
    {
        // Parsed from preferences on first use only; later calls return the cached list.
        if(taxiServices == null)
        {
            taxiServices = TaxiInfo.fromXmlString(getString("taxiServicesInfo"));
        }
        return taxiServices;
    }
    public String getUid()
    {
        return uid;
    }
    public HashSet<String> getUnselectedTariffs()
    {
        return unselectedTariffs;
    }
    public BindingInfo getYkSelectedCard()
    {
        String data = getStringOrDefault("ykSelectedCard", "");
        BindingInfo result = null;
        if(!TextUtils.isEmpty(data))
        {
            result = BindingInfo.fromXmlString(data);
        }
        return result;
    }

    public List<TaxiInfo> taxiServices;
    private boolean firstStart;
    private boolean isMultyOrderClient;
    private boolean isOnTheHouseCorporateClient;
    private String mapTileSrc;
    private HashSet<String> unselectedTariffs = new HashSet<>();
    private HashSet<String> selectedTariffs = new HashSet<>();

    /**
     * Fills the cached fields. Defaults are firstStart true and mapTileSrc "OSM". Tariff strings
     * are split on ";" and empty pieces are skipped. Ids are added to the existing sets, so a
     * second load merges rather than replaces. If reading throws, the fields not yet read keep
     * their values and the error is logged.
     */
    void load()
    {
        try
        {
            uid = getStringOrDefault("Uid", "");
            firstStart = getBoolean("firstStart", true);
            mapTileSrc = getStringOrDefault("mapTileSrc", "OSM");
            isMultyOrderClient = getBoolean("IsMultyOrderClient", false);
            isOnTheHouseCorporateClient = getBoolean("IsOnTheHouseCorporateClient", false);

            String data = getStringOrDefault("unselectedTariffs", "");
            if(!TextUtils.isEmpty(data))
            {
                String[] ids = data.split(";");
                for(String id : ids)
                {
                    if(!TextUtils.isEmpty(id))
                    {
                        unselectedTariffs.add(id);
                    }
                }
            }

            data = getStringOrDefault("selectedTariffs", "");
            if(!TextUtils.isEmpty(data))
            {
                String[] ids = data.split(";");
                for(String id : ids)
                {
                    if(!TextUtils.isEmpty(id))
                    {
                        selectedTariffs.add(id);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.warn("Config. " + e.getMessage());
        }
    }
}
