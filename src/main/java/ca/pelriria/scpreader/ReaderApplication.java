/*
 * Application subclass whose attachBaseContext only passes the base context to its superclass.
 */
package ca.pelriria.scpreader;

import android.app.Application;
import android.content.Context;

public class ReaderApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
