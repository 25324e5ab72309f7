/*
 * A two-field search: a city field and an address field share one result list. Its adapter is
 * either a CityListAdapter or a LocationListAdapter, and the adapter type decides how taps and the
 * Done key behave. Text changes in either field are debounced 400 ms on a Handler and then go to
 * the subclass's runCitySearch or runAddressSearch. Responses come back through onSuccess and
 * replace the adapter. The working selection is cleared when its city changes or the typed address
 * stops matching it, and refreshInputs writes it back into the fields and moves focus and
 * keyboard.
 */
package app.orders.ui;

import app.core.City;
import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.Location;
import app.core.Palette;
import app.core.AppConfig;
import app.core.ViewIds;
import app.server.BestAddressesResponse;
import app.server.BestCitiesResponse;
import app.server.ServerResponse;
import app.taxi.ui.TextStyler;
import app.taxi.ui.TintedDrawables;
import app.ui.adapters.CityListAdapter;
import app.ui.adapters.LocationListAdapter;
import app.geo.GeoPoint;
import app.util.Logger;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// Search for an address by text or select city from a similar menu.
public abstract class AddressSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    protected TextView headerText;
    protected View locationBar;
    protected ListView resultsList;
    /**
     * Holds whichever adapter was shown last; the instanceof checks in confirmInput and
     * onItemClick dispatch on its type.
     */
    protected BaseAdapter resultsAdapter;
    protected EditText addressInput;
    protected View clearAddressButton;
    protected EditText cityInput;
    protected View clearCityButton;
    protected ImageView cityIcon;
    protected ImageView searchIcon;
    /**
     * Used without null checks by refreshInputs, the watchers and the result handlers, so a
     * subclass must set it in bindViews before onResume.
     */
    protected Location selected;
    /**
     * False until the first city or address response; until then each onResume starts a city search, and
     * the first city response may auto-select a city.
     */
    private boolean resultsLoaded = false;
    /**
     * When true, searches send currentLocation, falling back to AppConfig.location's last point
     * when that is null or empty.
     */
    protected boolean useLocation;
    protected GeoPoint currentLocation;

    /**
     * One handler serves both searches and keyboard posts. Each schedule call clears all of its
     * callbacks, so a new search of either kind also drops a pending one of the other kind.
     */
    Handler handler = new Handler();

    TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void afterTextChanged(Editable editable) {
            onAddressTextChanged();
        }
    };

    /**
     * Reacts in onTextChanged, while the address watcher reacts in afterTextChanged. Both also
     * fire on setText calls from refreshInputs and the clear buttons.
     */
    TextWatcher cityWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            onCityTextChanged();
        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Done confirms the typed text. Any other action posts a request to show the keyboard
            // for the address field and returns false, so the default handling still runs.
            if (i == EditorInfo.IME_ACTION_DONE) {
                confirmInput();
                return true;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(addressInput);
                }
            });
            return false;
        }
    };

    /**
     * Matches the typed text by name against the current adapter. In address mode a match without
     * details asks for a house number, and no match returns silently. In city mode a match selects
     * that city. Any other case shows the not-found message.
     */
    private void confirmInput() {
        if (resultsAdapter instanceof LocationListAdapter) {
            Location address = ((LocationListAdapter)resultsAdapter).findItemByName(addressInput.getText().toString());
            if (address == null) return;
            if (!address.hasAddressDetails()) {
                AppConfig.showMessage("Введите номер дома");
                return;
            }
            selected = address;
            refreshInputs();
            onAddressChosen();
            return;
        }

        if (resultsAdapter instanceof CityListAdapter) {
            City city = ((CityListAdapter)resultsAdapter).findItemByName(cityInput.getText().toString());
            if (city != null) {
                selectCity(city);
                return;
            }
        }

        AppConfig.showMessage("Адрес не найден");
    }

    private void showAddressResults(ArrayList<Location> src) {
        // The response list is copied, so the adapter does not hold the response's own list.
        ArrayList<Location> list = new ArrayList<>();
        list.addAll(src);
        // The adapter gets the selected city id along with the results.
        resultsAdapter = new LocationListAdapter(getActivity(), selected.getCityId(), list);
        resultsList.setAdapter(resultsAdapter);
    }

    private void showCityResults(ArrayList<City> src) {
        ArrayList<City> list = new ArrayList<>();
        list.addAll(src);
        resultsAdapter = new CityListAdapter(getActivity(), list);
        resultsList.setAdapter(resultsAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending searches and keyboard posts are dropped in onPause so none run after it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);

        headerText = root.findViewById(ViewIds.searchHeader);
        if (isCityMode())
            TextStyler.applyPlainStyle(headerText);
        else
            TextStyler.applyColorStyle(headerText, Palette.PRIMARY);

        locationBar = root.findViewById(ViewIds.locationBar);
        // The location bar appears only when the settings enable the location button.
        locationBar.setVisibility(AppConfig.getSettings().showLocationButton ? View.VISIBLE : View.GONE);

        searchIcon = root.findViewById(ViewIds.searchIcon);
        if (isCityMode())
            searchIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.ICON_CITY_SEARCH, getContext().getResources().getColor(ColorRes.COLOR_ICON)));
        else
            searchIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.ICON_ADDRESS_SEARCH, getContext().getResources().getColor(ColorRes.COLOR_ICON)));

        addressInput = root.findViewById(ViewIds.addressInput);
        // Starts disabled; refreshInputs enables it once a city is selected.
        addressInput.setEnabled(false);
        addressInput.setOnEditorActionListener(editorListener);
        addressInput.addTextChangedListener(addressWatcher);

        clearAddressButton = root.findViewById(ViewIds.clearAddressButton);
        clearAddressButton.setVisibility(View.VISIBLE);
        clearAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressInput.setText("");
            }
        });

        ImageView locationIcon = root.findViewById(ViewIds.addressActionIcon);
        locationIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.ICON_LOCATION, getContext().getResources().getColor(ColorRes.COLOR_ICON)));

        cityIcon = root.findViewById(ViewIds.cityIcon);
        cityIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.ICON_CITY_INPUT, getContext().getResources().getColor(ColorRes.COLOR_ICON)));

        cityInput = root.findViewById(ViewIds.cityInput);
        cityInput.setEnabled(true);
        cityInput.setOnEditorActionListener(editorListener);
        cityInput.addTextChangedListener(cityWatcher);

        clearCityButton = root.findViewById(ViewIds.clearCityButton);
        clearCityButton.setVisibility(View.VISIBLE);
        clearCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityInput.setText("");
            }
        });

        ImageView starIcon = root.findViewById(ViewIds.cityActionIcon);
        starIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.ICON_LOCATION, getContext().getResources().getColor(ColorRes.COLOR_ICON)));

        resultsList = root.findViewById(ViewIds.resultsList);
        resultsList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshInputs();
        // Until results have arrived, each onResume starts a city search from the current city text.
        if (!resultsLoaded)
            onCityTextChanged();
    }

    /**
     * Subclasses send the requests. Their results are handled in onSuccess under the commands
     * getBestAddresses and getBestCities.
     */
    protected abstract void runAddressSearch(GeoPoint location, String address, City city, boolean hasHouse, int maxResults);
    protected abstract void runCitySearch(GeoPoint location, String keywords);
    protected abstract boolean isCityMode();
    protected abstract void onAddressChosen();

    /**
     * Debounce: each call cancels what is pending and schedules a new search 400 ms later, so
     * quick typing yields one search for the final text. The search asks for house-level results,
     * at most 20.
     */
    protected void scheduleAddressSearch(GeoPoint location, String address, City city) {
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runAddressSearch(location, address, city, true,20);
            }
        }, 400);
    }

    protected void scheduleCitySearch(GeoPoint location, String keywords) {
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runCitySearch(location, keywords);
            }
        }, 400);
    }

    /**
     * Typed text that differs from the selection's place address invalidates the selection. No
     * search is started when no city is set.
     */
    protected void onAddressTextChanged() {
        if (!TextUtils.equals(selected.getPlaceAddress(), addressInput.getText().toString()))
            // The address data is no longer valid
            selected.clear();

        if (selected.city == null)
            return; // No city selected

        GeoPoint location = null;
        if (useLocation) {
            location = currentLocation;
            if (location == null || location.isEmpty())
                location = AppConfig.location.getLastPoint();
        }
        scheduleAddressSearch(location, addressInput.getText().toString(), selected.city);
    }

    @Override
    public void onSuccess(ServerResponse response) {
        super.onSuccess(response);

        // Dispatch is by command name; other responses are ignored here.
        switch (response.getCommand()) {
            case "getBestCities":
                ArrayList<City> cities = ((BestCitiesResponse) response).cities;

                // Auto-select happens only on the first city response, with a non-empty list and
                // an empty city field. For results [A, B, C], with remembering enabled and B
                // stored as the last city, B is chosen; otherwise A is chosen. In every other case
                // the list is shown.
                if (!resultsLoaded && cities.size() > 0 && TextUtils.isEmpty(cityInput.getText().toString())) {
                    // No city selected yet, take the first one in the list
                    City city = cities.get(0);

                    // Attempt to select the recently selected city, if there is one in the list
                    if (AppConfig.getSettings().rememberCity) {
                        String lastCityId = AppConfig.registration.getLastFromCity();
                        if (!TextUtils.isEmpty(lastCityId)) {
                            // Try to find a specific city
                            for (City item : cities) {
                                if (TextUtils.equals(item.cityId, lastCityId)) {
                                    // The city is found.
                                    city = item;
                                    break;
                                }
                            }
                        }
                    }


                    selectCity(city);
                } else
                    showCityResults(cities);
                // Set after either branch, so later city responses only fill the list.
                resultsLoaded = true;
                break;
            case "getBestAddresses":
                showAddressResults(((BestAddressesResponse)response).addresses);
                resultsLoaded = true;
                break;

            default:
                break;
        }
    }

    protected void selectCity(City city) {
        // Compares object identity, so a different object with the same id still goes through the
        // reset below.
        if (city == selected.city) return; // City already selected

        // Check if you can keep the address in the input field
        if (city == null || selected.city == null || !TextUtils.equals(city.cityId, selected.city.cityId))
            // A different city has been assigned
            addressInput.setText("");

        selected.clear();
        selected.city = city;

        // Choosing a city clears the list so city results do not stay visible under the address
        // field. A null city leaves the list as it is.
        if (city != null)
            resultsList.setAdapter(null);
        refreshInputs();
    }

    protected void onCityTextChanged() {
        // This also stops the loop from refreshInputs: writing the selected city's name into the
        // field matches here, so no new search starts.
        if (selected.city != null && TextUtils.equals(selected.city.cityName, cityInput.getText().toString())) return; // Name unchanged
        // Clears the selection and, through refreshInputs, disables the address field until a city
        // is chosen again.
        selectCity(null); // The city is no longer confirmed

        GeoPoint location = null;
        if (useLocation) {
            location = currentLocation;
            if (location == null || location.isEmpty())
                location = AppConfig.location.getLastPoint();
        }
        scheduleCitySearch(location, cityInput.getText().toString());
    }

    protected void refreshInputs() {
        String address = selected.getDisplayName();
        if (!TextUtils.isEmpty(address))
            // Append a space while the house number is missing
            address += (selected.hasAddressDetails() ? "" : " ");

        addressInput.setText(address);
        // With no city, the address field is disabled and the keyboard goes to the city field.
        // Otherwise the city field shows the city name and the cursor moves to the end of the
        // address text.
        if (selected.city == null) {
            addressInput.setEnabled(false);
            showKeyboard(cityInput);
        } else {
            cityInput.setText(selected.city.cityName);
            addressInput.setSelection(addressInput.getText().length());
            addressInput.setEnabled(true);
            showKeyboard(addressInput);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (resultsAdapter instanceof LocationListAdapter) {
                // The tapped item replaces the whole selection.
                selected = ((LocationListAdapter)parent.getAdapter()).getItemAt(position);

                if (selected.hasAddressDetails())
                    onAddressChosen();
                else
                    // The chosen place does not have a house number
                    refreshInputs();
                return;
            }

            if (resultsAdapter instanceof CityListAdapter) {
                // A tapped city goes through selectCity, which may clear the address text if the
                // city id differs.
                City city = ((CityListAdapter)resultsAdapter).getItemAt(position);
                selectCity(city);
                return;
            }
        } catch(Exception ex) {
            // Failures are logged by their message only; the selection and inputs stay as they
            // were.
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
