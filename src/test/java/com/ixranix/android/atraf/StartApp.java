package com.ixranix.android.atraf;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the replacement server, launches the app through its own start
 * path on a device located in Tel Aviv, logs in with -Duser and -Dpassword on the login screen, then
 * writes a PNG of the first screen and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        setLocation(32.08, 34.78); // the device is in Tel Aviv
        start();
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        ((TextView) view(R.id.userNameEdit)).setText(System.getProperty("user", "dana"));
        ((TextView) view(R.id.passwordEditText)).setText(System.getProperty("password", "dana123"));
        view(R.id.loginButton).performClick();
        waitFor("first screen", () -> view(R.id.mainLayout) != null || view(R.id.loginButton) == null);
        waitFor("screen content", () -> { try { Thread.sleep(200); } catch (InterruptedException e) { } return true; });
        View root = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        printTexts(root);
        assertNotNull(root);
    }

    private static void printTexts(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
