/*
 * Exercises DateTimePickerDialog.create through its buttons. It checks that the title follows the
 * pickers, that Set writes the picked moment into the Date given to create and reports it, and
 * that Cancel puts the pickers back to the starting moment. One listener appends a text entry per
 * callback to events, so each test can assert both which callback fired and with what value.
 * Draining the main looper after a click runs the dialog's click handling before the assertions.
 */
package com.welvatia.mobility.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welvatia.mobility.R;
import com.welvatia.mobility.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DateTimePickerDialog.create, the public call.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerDialogTest {
    /**
     * Fresh for each test, since JUnit creates a new instance per test method. That is why
     * events.get(0) is always the first callback of the current test.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Records "selected <millis>" or "cancelled", so assertions can compare exact timestamps.
     */
    private final DateTimePickerDialog.IDatetimePickerListener listener = new DateTimePickerDialog.IDatetimePickerListener() {
        @Override
        public void onDateSelected(Date date) {
            events.add("selected " + date.getTime());
        }

        @Override
        public void onCancel() {
            events.add("cancelled");
        }
    };

    @Test
    public void titleFollowsThePickersAndSetReturnsThePickedDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Date date = new GregorianCalendar(2026, Calendar.MARCH, 1, 9, 30).getTime();
        AlertDialog dialog = DateTimePickerDialog.create(activity, date, listener);
        dialog.show();
        // Before any change, the title is the formatted text of the starting moment.
        assertEquals(DateTimeFormatUtil.getDatetimeFormat(date, activity), shadowOf(dialog).getTitle().toString());

        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // Changing the pickers to another day at 14:05 retitles the dialog immediately, without
        // pressing any button.
        datePicker.updateDate(2026, Calendar.APRIL, 2);
        timePicker.setCurrentHour(14);
        timePicker.setCurrentMinute(5);
        Date picked = new GregorianCalendar(2026, Calendar.APRIL, 2, 14, 5).getTime();
        assertEquals(DateTimeFormatUtil.getDatetimeFormat(picked, activity), shadowOf(dialog).getTitle().toString());
        // After Set, the caller's own Date object holds the picked moment. The check compares the
        // original date reference with the expected time, so create updates that object rather
        // than only reporting a new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.getTime(), date.getTime());
        // The listener receives that same updated time.
        assertEquals("selected " + date.getTime(), events.get(0));
    }

    @Test
    public void cancelRestoresTheDateAndTimeTheDialogWasOpenedWith() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Date date = new GregorianCalendar(2026, Calendar.MARCH, 1, 9, 30).getTime();
        AlertDialog dialog = DateTimePickerDialog.create(activity, date, listener);
        dialog.show();
        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // Moves both pickers far from the start, to another year at 18:45, before cancelling.
        datePicker.updateDate(2027, Calendar.JANUARY, 15);
        timePicker.setCurrentHour(18);
        timePicker.setCurrentMinute(45);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel restores the opening values in the picker widgets themselves, back to 9:30 on the
        // opening day, and the listener hears only "cancelled".
        assertEquals(2026, datePicker.getYear());
        assertEquals(Calendar.MARCH, datePicker.getMonth());
        assertEquals(1, datePicker.getDayOfMonth());
        assertEquals(9, (int) timePicker.getCurrentHour());
        assertEquals(30, (int) timePicker.getCurrentMinute());
        assertEquals("cancelled", events.get(0));
    }
}
