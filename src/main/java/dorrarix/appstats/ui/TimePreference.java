package dorrarix.appstats.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.TimePicker;

import dorrarix.util.DateTimeUtil;

/**
 * A time of day, kept as "HH:mm" (the form the polling alarms read) and shown as the summary. A
 * click opens a 24-hour time picker, since the preference screen has no dialog of its own for this
 * type.
 */
public class TimePreference extends DialogPreference {

    protected String mTime;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setTime(restorePersistedValue ? getPersistedString(mTime) : (String) defaultValue);
    }

    protected void setTime(String time) {
        mTime = time;
        persistString(time);
        setSummary(time);
    }

    @Override
    protected void onClick() {
        int[] time = mTime != null ? DateTimeUtil.getHoursAndMinutes(mTime) : new int[2];
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String time = String.format("%02d:%02d", hourOfDay, minute);
                if (callChangeListener(time)) {
                    setTime(time);
                }
            }
        }, time[0], time[1], true).show();
    }
}
