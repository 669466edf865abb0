package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import br.com.wellaren.cluberlibrary.prestador.R;

/**
 * Date dialog in spinner mode for SDK 24, whose DatePickerDialog ignores the datePickerMode of
 * the theme and always shows the calendar: the dialog's picker is replaced by one built with the
 * spinner style, and the buttons read that one. AppUtil.showDatePickerSpinner uses it on SDK 24
 * only.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    private final DatePicker mDatePicker;
    private final OnDateSetListener mOnDateSetListener;

    /**
     * onCancelListener may be null.
     */
    public MyDatePickerDialog(Context context, int theme, OnDateSetListener onDateSetListener,
                              DialogInterface.OnCancelListener onCancelListener,
                              int year, int monthOfYear, int dayOfMonth) {
        super(context, theme, null, year, monthOfYear, dayOfMonth);
        mOnDateSetListener = onDateSetListener;

        mDatePicker = new DatePicker(getContext(), null, 0, R.style.CustomDatePickerStyle);
        mDatePicker.setCalendarViewShown(false);
        mDatePicker.init(year, monthOfYear, dayOfMonth, null);
        setView(mDatePicker);

        if (onCancelListener != null)
            setOnCancelListener(onCancelListener);
    }

    @Override
    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    @Override
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * DatePickerDialog listens to its own buttons; the chosen date is taken from the spinner
     * picker instead of the hidden calendar.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (mOnDateSetListener != null) {
                // Ends an edit still in progress in a spinner's text field.
                mDatePicker.clearFocus();
                mOnDateSetListener.onDateSet(mDatePicker, mDatePicker.getYear(),
                        mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            }
        } else if (which == BUTTON_NEGATIVE) {
            cancel();
        }
    }
}
