/*
 * Lets the user pick a scheduled pickup time for the order draft from three wheels: day, hour and
 * five-minute slot. The choice is kept in selectedTime, shifted by minus the draft's time-zone
 * offset. The offset is removed when a saved draft time is loaded in onCreate and added back when
 * apply writes the draft time. When the pickup city has no time-zone id yet, bindViews hides the
 * wheels and requests the city time zone; onSuccess then stores the offset and calls reloadTimes.
 * reloadTimes builds the earliest allowed time and the day list, then syncPickers copies
 * selectedTime into the wheels, and wheel changes flow back through syncSelectedTime.
 */
package app.orders.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.w3c.dom.Element;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Order;
import app.core.Location;
import app.core.Strings;
import app.core.ViewIds;
import app.server.RawResponse;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.taxi.ui.Navigator;
import app.taxi.ui.DateUtils;
import app.taxi.ui.TextStyler;
import app.util.Logger;
import app.util.XmlUtils;

public class AutoTimeFragment extends BaseFragment {
    TextView dateTimeText;
    ProgressBar progressBar;
    TextView applyTimeButton;
    TextView resetTimeButton;
    NumberPicker dayPicker;
    NumberPicker hourPicker;
    NumberPicker minutePicker;
    View pickerLayout;

    /**
     * The minute wheel holds slot indexes, not minutes: index times minuteStep gives the minute,
     * so indexes 0 to 11 cover 00 to 55.
     */
    final int minuteStep = 5;
    /**
     * Set while ranges or values are rewritten in code, so the day and hour handlers return at
     * once instead of rebuilding ranges again.
     */
    boolean updating;

    Calendar selectedTime;
    /**
     * Earliest selectable time, built in initDays; only the first day's hours and minutes are
     * limited by it.
     */
    Calendar baseTime;
    /**
     * Start-of-day millis for each selectable day; the day wheel's value is an index into this
     * list.
     */
    ArrayList<Long> dayStamps = new ArrayList<>();

    /**
     * Allows hours from baseTime's hour on the first day and from 0 on later days, and moves the
     * hour wheel to that minimum; with baseTime 11:05, today offers 11 to 23.
     */
    private void updateHourRange() {
        long selectedDay = selectedDayMillis();
        long todayStart = DateUtils.startOfDay(baseTime).getTimeInMillis();

        int minHour = 0;
        if (selectedDay == todayStart)
            minHour = baseTime.get(Calendar.HOUR_OF_DAY);   // 24-hour format

        hourPicker.setMinValue(minHour);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(minHour);
    }

    /**
     * Limits minutes only when both the first day and baseTime's hour are selected, and moves the
     * wheel to the lowest allowed slot; with baseTime 11:05 and hour 11, slots start at index 1,
     * shown as 05, and since baseTime is already rounded to the step the division loses nothing.
     */
    private void updateMinuteRange() {
        long selectedDay = selectedDayMillis();
        long todayStart = DateUtils.startOfDay(baseTime).getTimeInMillis();

        int hour = hourPicker.getValue();

        int minMinute = 0;
        if (selectedDay == todayStart && hour == baseTime.get(Calendar.HOUR_OF_DAY))
            minMinute = baseTime.get(Calendar.MINUTE);

        minutePicker.setMinValue(minMinute / minuteStep);
        minutePicker.setMaxValue(60 / minuteStep - 1);
        minutePicker.setValue(minMinute / minuteStep);
    }

    /**
     * Earliest time = now + minArrival (times 1000) - offset + 3 min, then rounded up to 5 min.
     * For example, 10:52 + 600 s + 3 min = 11:05. dayStamps holds the starts of dayCount
     * calendar days from that day on. A selectedTime earlier than baseTime is raised to it.
     */
    private void initDays() {
        // A fresh Calendar on each run, so a reload after the city offset arrives starts again
        // from the current moment.
        baseTime = Calendar.getInstance();
        long timezoneOffset = AppConfig.profile.getOrderDraft().getTimeZoneOffset(baseTime.getTimeInMillis());
        baseTime.setTimeInMillis(baseTime.getTimeInMillis()
                + AppConfig.profile.getOrderDraft().getMinArrival() * 1000 - timezoneOffset + 3*60*1000);
        baseTime = roundToStep(baseTime);

        dayStamps = new ArrayList<>();
        Calendar day = DateUtils.startOfDay(baseTime);
        for (int i = 0; i < AppConfig.getSettings().dayCount; i++) {
            dayStamps.add(day.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The wheel offers exactly dayCount entries, one per stamp.
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(AppConfig.getSettings().dayCount - 1);
        dayPicker.setValue(0);

        if (selectedTime.getTimeInMillis() < baseTime.getTimeInMillis()) {
            selectedTime.setTimeInMillis(baseTime.getTimeInMillis());
        }

        syncPickers();
    }

    private long selectedDayMillis() {
        return dayStamps.get(dayPicker.getValue());
    }

    /**
     * Reaches the picker's private mInputText field by reflection and replaces its input filters
     * with an empty array; any exception, such as the field being absent, is ignored and the
     * picker keeps its own filters.
     */
    private void disableTextInput(NumberPicker picker) {
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        } catch (Exception e) {
        }
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig cfg = new FragmentConfig();
        cfg.layoutId = LayoutIds.autoTime;
        cfg.titleId = Strings.autoTimeTitle;
        cfg.hasToolbar = true;
        return cfg;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        progressBar = view.findViewById(ViewIds.timeZoneProgress);

        pickerLayout = view.findViewById(ViewIds.pickerLayout);
        dateTimeText = view.findViewById(ViewIds.dateTimeText);

        applyTimeButton = view.findViewById(ViewIds.applyTimeButton);
        TextStyler.applyStyle(applyTimeButton);

        resetTimeButton = view.findViewById(ViewIds.resetTimeButton);
        TextStyler.applyStyle(resetTimeButton);

        dayPicker = view.findViewById(ViewIds.dayPicker);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int index) {
                // dayStamps is empty until initDays runs, for example while the time zone is being
                // fetched, so an index past its end gets a fixed placeholder label.
                if (index >= dayStamps.size())
                    return "Не выбрано";

                long stamp = dayStamps.get(index);
                String label = DateUtils.formatRelativeDay(stamp, false);
                return label;
            }
        });
        disableTextInput(dayPicker);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onDayChanged();
            }
        });

        hourPicker = view.findViewById(ViewIds.hourPicker);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        disableTextInput(hourPicker);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onHourChanged();
            }
        });

        minutePicker = view.findViewById(ViewIds.minutePicker);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Turns the slot index into minutes, so index 3 shows as 15.
                return String.format("%02d", value * minuteStep);
            }
        });
        disableTextInput(minutePicker);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onMinuteChanged();
            }
        });

        applyTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the time-zone offset back to get the value stored in the draft, the reverse
                // of the subtraction done in onCreate.
                AppConfig.profile.getOrderDraft().time = selectedTime.getTimeInMillis() + AppConfig.profile.getOrderDraft().getTimeZoneOffset(selectedTime.getTimeInMillis());
                Navigator.openOrder(true);
            }
        });

        resetTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero marks that no time is chosen; onCreate then starts from the current hour.
                AppConfig.profile.getOrderDraft().time = 0;
                Navigator.openOrder(true);
            }
        });

        Order order = AppConfig.profile.getOrderDraft();
        // Without a zone id for a known pickup city, the wheels stay hidden behind the progress
        // bar until the getCityTimeZone reply reaches onSuccess or onError.
        if (order.fromAddress != null && order.fromAddress.city != null && order.getTimeZoneId() == null) {

            pickerLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            AppConfig.orders.getCityTimeZone(order.fromAddress.city.cityId);
        } else
            reloadTimes();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        try {
            // Read back in onCreate under the same key, so a recreated fragment keeps the
            // unapplied choice; a failure here is only logged.
            outState.putLong("ReqAutoTime", selectedTime.getTimeInMillis());
        } catch (Exception ex) {
            Logger.logWarning(ex.toString());
        }
    }

    /**
     * A new day resets hour and minute to that day's minimums before selectedTime is rebuilt; the
     * rebuild runs after the flag is cleared.
     */
    void onDayChanged() {
        if (updating)
            return;
        updating = true;
        try {
            updateHourRange();
            updateMinuteRange();
        } finally {
            updating = false;
        }
        syncSelectedTime();
    }

    /**
     * Only the minute range depends on the hour, so only it is rebuilt.
     */
    void onHourChanged() {
        if (updating)
            return;
        updating = true;
        try {
            updateMinuteRange();
        } finally {
            updating = false;
        }
        syncSelectedTime();
    }

    /**
     * Needs no guard because it only reads the wheels and changes no range.
     */
    void onMinuteChanged() {
        syncSelectedTime();
    }

    /**
     * Rounds up to the next minuteStep boundary using only the minute field, so seconds don't
     * count: 10:52 gives 10:55 and 10:55:30 stays 10:55. Minutes 56 to 59 round to 60, which
     * becomes minute 0 of the next hour, or at 23:58 hour 0 of the next day of the month;
     * Calendar's default leniency carries a day past the month's end into the next month.
     */
    Calendar roundToStep(Calendar time) {
        Calendar newRoundedCalendar = DateUtils.startOfDay(time);

        int roundStep = minuteStep;
        int minutes = time.get(Calendar.MINUTE);
        int roundedMinutes = (int)Math.ceil((double)minutes / (double)roundStep) * roundStep;

        if (roundedMinutes > 60 - roundStep) {
            newRoundedCalendar.set(Calendar.MINUTE, 0);
            if (time.get(Calendar.HOUR_OF_DAY) < 23) {
                newRoundedCalendar.set(Calendar.HOUR_OF_DAY, 1 + time.get(Calendar.HOUR_OF_DAY));
                newRoundedCalendar.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH));
            } else {
                newRoundedCalendar.set(Calendar.HOUR_OF_DAY, 0);
                newRoundedCalendar.set(Calendar.DAY_OF_MONTH, 1 + time.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            newRoundedCalendar.set(Calendar.MINUTE, roundedMinutes);
            newRoundedCalendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            newRoundedCalendar.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH));
        }

        return newRoundedCalendar;
    }

    @Override
    public void onSuccess(ServerResponse sr) {
        super.onSuccess(sr);
        try {
            switch (sr.getCommand()) {
                case "getCityTimeZone":
                    RawResponse rr = (RawResponse) sr;
                    Element elem = XmlUtils.child(rr.getElement(), "city");
                    String timeZone = XmlUtils.getText(elem, "timeZone", false);

                    // The reply text is parsed as a long offset; without it, the device zone's
                    // current offset is used. A parse error jumps to the catch, which leaves the
                    // wheels hidden.
                    long citiTimeOffset = timeZone != null ? Long.parseLong(timeZone) : TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());

                    Location orderItem = AppConfig.profile.getOrderDraft().fromAddress;
                    if (orderItem != null && orderItem.city != null)
                        orderItem.city.timeZoneOffset = citiTimeOffset;

                    pickerLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    reloadTimes();
                    break;
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Rebuilds selectedTime from the three wheels: day index 1, hour 14 and slot 6 give 14:30 on
     * the second day.
     */
    void syncSelectedTime() {
        long day = selectedDayMillis();

        selectedTime.setTimeInMillis(day);
        selectedTime.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        selectedTime.set(Calendar.MINUTE, minutePicker.getValue() * minuteStep);

        updateDateTimeText();
    }

    void syncPickers() {
        if (updating)
            return;

        try {
            updating = true;
            // day
            long day = DateUtils.startOfDayMillis(selectedTime.getTimeInMillis());

            // If no stamp matches the selected day, the day wheel keeps its current value.
            for (int i = 0; i < dayStamps.size(); i++) {
                if (dayStamps.get(i) == day) {
                    dayPicker.setValue(i);
                    break;
                }
            }
            dayPicker.invalidate();

            // hour
            updateHourRange();

            // The hour range must be set for the chosen day before this, and the hour must be set
            // before the minute range, because updateMinuteRange reads the hour wheel.
            hourPicker.setValue(selectedTime.get(Calendar.HOUR_OF_DAY));
            hourPicker.invalidate();

            // minute
            updateMinuteRange();

            minutePicker.setValue(selectedTime.get(Calendar.MINUTE) / minuteStep);
            minutePicker.invalidate();

            updateDateTimeText();
        } finally {
            updating = false;
        }
    }

    void updateDateTimeText() {
        long time = selectedTime.getTimeInMillis();
        // The offset is added back so the text shows the same value that apply would store.
        String arrivalTime = DateUtils.formatArrivalWithDay(time + AppConfig.profile.getOrderDraft().getTimeZoneOffset(time), AppConfig.profile.getOrderDraft().getTimeZoneId());
        dateTimeText.setText(arrivalTime);
    }

    void reloadTimes() {
        // Also run after the city offset arrives, so baseTime and the day list take the new offset
        // into account.
        initDays();
        syncPickers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedTime = Calendar.getInstance();

        if (savedInstanceState != null && savedInstanceState.containsKey("ReqAutoTime")) {
            selectedTime.setTimeInMillis(savedInstanceState.getLong("ReqAutoTime", 0L));
        } else {
            // The stored draft time includes the offset, so it is subtracted to get the frame the
            // wheels use.
            if(AppConfig.profile.getOrderDraft().time != 0) {
                selectedTime.setTimeInMillis(AppConfig.profile.getOrderDraft().time);
                long timezoneOffset = AppConfig.profile.getOrderDraft().getTimeZoneOffset(AppConfig.profile.getOrderDraft().time);
                selectedTime.setTimeInMillis(selectedTime.getTimeInMillis() - timezoneOffset);
            } else {
                // With no stored time, starts from the current hour with the minutes cleared, so
                // 10:37 becomes 10:00; initDays later raises it to baseTime if it is earlier.
                selectedTime.set(Calendar.MINUTE, 0);
                selectedTime.set(Calendar.SECOND, 0);
                selectedTime.set(Calendar.MILLISECOND, 0);
                selectedTime.add(Calendar.HOUR, 0);
            }
        }
        selectedTime = roundToStep(selectedTime);
    }

    @Override
    public void onError(ResultMessage m) {
        super.onError(m);
        switch (m.command) {
            case "getCityTimeZone":
                // Without a time zone the wheels can't be filled, so the screen is left.
                getActivity().onBackPressed();
                break;
        }
    }
}
