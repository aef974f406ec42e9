package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.android.flashlight.FlashLightFactory;
import dorrarix.android.flashlight.IFlashLight;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.DorrarixAlarmHelper;

/**
 * An example of an app using the dorrarix library: a torch screen that shows today's date in the
 * date format the user picked, switches the device's torch on and off with a button, and sets a
 * daily reminder at 23:00 to switch it off. TorchActivityTest runs it.
 */
public class TorchActivity extends Activity {

    public static final String SWITCH_OFF_REMINDER = "example.SWITCH_OFF_REMINDER";

    protected IFlashLight mTorch;
    protected Button mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        TextView today = new TextView(this);
        today.setText(DateTimeUtil.getDateString(this, false));
        screen.addView(today);

        mTorch = FlashLightFactory.getFlashLight(this);
        mSwitch = new Button(this);
        mSwitch.setText(mTorch == null ? "No torch on this device" : "Switch on");
        mSwitch.setEnabled(mTorch != null);
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitch.setText(mTorch.toggle() ? "Switch off" : "Switch on");
            }
        });
        screen.addView(mSwitch);
        setContentView(screen);

        DorrarixAlarmHelper.setDailyAlarm(this, "23:00", new Intent(SWITCH_OFF_REMINDER));
    }
}
