/*
 * Plays the Android host for the README's start command: Robolectric starts the app from the
 * launcher entry of its manifest (or from a VIEW intent for -Durl=...), with StandInServer serving
 * the sample pages of stubs/site (or -Dsite=...). It prints what the screen shows and writes a
 * screenshot of the window to target/screenshot.png (or -Dscreenshot=...).
 */
package ca.pelriria.scpreader.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.views.WikiPageActivity;
import ca.pelriria.scpreader.views.drawer.DrawerItem;

import java.io.File;
import java.io.FileOutputStream;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppHost {
    @Test
    public void start() throws Exception {
        try (StandInServer server = new StandInServer(new File(System.getProperty("site", "stubs/site")))) {
            Application app = RuntimeEnvironment.getApplication();
            String url = System.getProperty("url", "");
            Intent intent = url.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName());
            WikiPageActivity activity = Robolectric.buildActivity(WikiPageActivity.class, intent).setup().get();

            WebView webView = activity.findViewById(R.id.webview);
            for (long end = System.currentTimeMillis() + 30000; shadowOf(webView).getLastLoadDataWithBaseURL() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Title: " + activity.getTitle());
            ListAdapter drawer = ((ListView) activity.findViewById(R.id.navList)).getAdapter();
            for (int i = 0; i < drawer.getCount(); i++) {
                System.out.println("Drawer: " + ((DrawerItem) drawer.getItem(i)).name);
            }
            String html = shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
            System.out.println("Article: " + Jsoup.parse(html).body().text());

            View window = activity.getWindow().getDecorView();
            int width = app.getResources().getDisplayMetrics().widthPixels;
            int height = app.getResources().getDisplayMetrics().heightPixels;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        }
    }
}
