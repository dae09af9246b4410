package dev.talraria.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: asks the package manager for the launch intent of
 * dev.talraria.test, starts that activity, prints the texts on its screen and writes the screen to
 * target/start.png. With -Dstart.group=NAME it first makes a group of that name through the app's
 * own "new group" form. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("dev.talraria.test");
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        Ui.settle();
        String name = System.getProperty("start.group", "");
        if (!name.isEmpty()) {
            Ui.tap(Ui.root(activity), "新建群聊");
            Ui.type(Ui.dialogRoot(), "群名称", name);
            Ui.type(Ui.dialogRoot(), "群内昵称", "me");
            Ui.positive();
            activity.onBackPressed();
            Ui.settle();
        }
        View screen = Ui.root(activity);
        System.out.println("---- " + type.getSimpleName() + " ----");
        for (String text : Ui.texts(screen)) System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream file = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
