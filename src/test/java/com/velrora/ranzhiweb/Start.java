/*
 * Builds MainActivity with nothing saved, takes the entry request it starts and builds
 * EntryActivity from it; native graphics mode lets views draw real pixels. With the address
 * property set, it types and submits the address, waits for the entry screen's message, and then
 * either hands the result back and saves the loaded main screen or saves the rejected entry
 * screen.
 */
package com.velrora.ranzhiweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.velrora.ranzhiweb.activities.EntryActivity;
import com.velrora.ranzhiweb.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches the app as the launcher does (nothing is saved, so the entry screen opens)
 * and saves each screen it shows as a PNG. mvn -q test -Dtest=Start [-Daddress=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, request.intent).setup().get();
        save(entry, "entry");
        String address = System.getProperty("address");
        if (address != null) {
            ((EditText) entry.findViewById(R.id.input_address)).setText(address);
            entry.findViewById(R.id.button_enter).performClick();
            AppTest.await(() -> entry.findViewById(R.id.text_message).getVisibility() == View.VISIBLE);
            // The entry screen finishes only when the server confirmed the address, so finishing
            // tells a confirmed address from a rejected one.
            if (entry.isFinishing()) {
                shadowOf(main).receiveResult(request.intent, shadowOf(entry).getResultCode(), null);
                AppTest.awaitLoaded(main);
                save(main, "main");
            } else {
                save(entry, "entry-checked");
            }
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the image size; PNG is lossless, so the quality 100
        // is ignored.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist, as it does
        // after a Maven build.
        File file = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
