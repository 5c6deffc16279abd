/*
 * Static holder for an Application, which stays null until setApplication is called. It also has a
 * factory that returns a new WeightHandlerRegistry on every call, with nothing cached between
 * calls.
 */
package cc.dormerex.lib_weight;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public abstract class WeightHelper {
    private static Application application;


    public static Application getApplication() {
        return application;
    }

    public static WeightHandlerRegistry createRegistry(AppCompatActivity activity) {
        return new WeightHandlerRegistry(activity);
    }

    public static void setApplication(Application application) {
        WeightHelper.application = application;
    }
}
