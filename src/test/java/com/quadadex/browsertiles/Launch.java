package com.quadadex.browsertiles;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start run (README): plays the phone as Phone does, starts the app from the launcher, answers
 * its warning with Accept, and prints the tiles that it loaded from the browser, with their icons.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.launchAccepted();
        System.out.println(activity.getClass().getName() + " started, warning accepted; its tiles:");
        for (int i = 0; i < MainActivity.ROWS * MainActivity.COLUMNS; i++) {
            View tile = Phone.tile(activity, i);
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) tile.findViewById(R.id.img)).getDrawable();
            System.out.printf("%2s  %-10s %s%n", ((TextView) tile.findViewById(R.id.texti)).getText(),
                    Phone.title(activity, i), icon == null ? "no icon"
                    : String.format("icon %dx%d #%06X", icon.getBitmap().getWidth(), icon.getBitmap().getHeight(),
                    icon.getBitmap().getPixel(0, 0) & 0xFFFFFF));
        }
    }
}
