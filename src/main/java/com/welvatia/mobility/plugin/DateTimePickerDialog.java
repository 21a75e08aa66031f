package com.welvatia.mobility.plugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welvatia.mobility.R;
import com.welvatia.mobility.util.DateTimeFormatUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for editing date time values as required.
 */
public final class DateTimePickerDialog {
    
    /**
     * Listener interface indicating events associated with date picking behavior.
     */
    public interface IDatetimePickerListener {
        
        /** 
         * Called when a new date has been selected.
         * @param date the new date that has been set.
         */
        void onDateSelected(Date date);
        
        /**
         * Called when the the user has tapped the negative button or dismissed the dialog.
         */
        void onCancel();
    }
    
    /**
     * Private constructor to hide default constructor.
     */
    private DateTimePickerDialog() {}

    /**
     * Create date time picker dialog.
     * @param context context.
     * @param defaultDate default date to set, updates to return date.
     * @param datetimePickerCallback callback for date selection events.
     * @return AlertDialog containing configured picker dialog.
     */
    @SuppressLint("InflateParams")
    public static AlertDialog create(final Context context, final Date defaultDate, 
            final IDatetimePickerListener datetimePickerCallback) {
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(defaultDate);
        
        View dialogview = inflater.inflate(R.layout.form_datetime_item, null);
        final DatePicker datePicker = (DatePicker) dialogview.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogview.findViewById(R.id.time_picker);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        //set dialog attributes
        builder.setView(dialogview);
        builder.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
        builder.setCancelable(true);
        
        builder.setPositiveButton(context.getString(R.string.mf_generic_Set),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cal.set(datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());
                        defaultDate.setTime(cal.getTime().getTime());
                        datetimePickerCallback.onDateSelected(defaultDate);
                    }
                });
        builder.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cal.setTime(defaultDate);
                        // Setting the hour fires the time listener, which writes the picker's minute into cal.
                        final int minute = cal.get(Calendar.MINUTE);
                        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(minute);
                        dialog.dismiss();
                        datetimePickerCallback.onCancel();
                    }
                });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                datetimePickerCallback.onCancel();
            }
        });
        
        final AlertDialog dialog = builder.create();
        
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, 
                            final int dayOfMonth) {
                        cal.set(year, monthOfYear, dayOfMonth);
                        dialog.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
                    }
                });
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                dialog.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
            }
        });
        
        return dialog;
    }
}
