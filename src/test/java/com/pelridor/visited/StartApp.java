/*
 * A JUnit entry point that boots the app the way a user would see it. It starts the local API
 * server on the api_url port, resolves the launcher activity through the package manager and runs
 * it through setup. It then renders the decor view into a PNG under target/screens and prints
 * every visible text. Native graphics mode is what makes draw produce real pixels here.
 */
package com.pelridor.visited;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

/**
 * The start command, not a test: starts the API server stand-in, launches the app as Android does
 * (the manifest's Application, then the launcher activity), saves target/screens/start.png and
 * prints the texts on screen. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started directly, without the system-property entry AppTest uses to share the server.
        apiserver.ApiServer.start(URI.create(app.getString(R.string.api_url)).getPort());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loaded by name, so the activity the manifest marks as launcher is used, whatever it is.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        View screen = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        // Sized to the decor view as setup laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // Creates target/screens if missing; the result of mkdirs is ignored, because it is also
        // false when the directory already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; screenshot: " + file);
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // Only shown text views print, each indented, with any hint in brackets; for example, text
        // Hi with hint Name prints as "  Hi[Name]".
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        }
        // Depth-first over the children; for a view that is not a ViewGroup, the instanceof test
        // ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
