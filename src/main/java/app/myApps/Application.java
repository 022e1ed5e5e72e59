/*
 * Keeps the process's Application object in a static field when it is created, so static helpers
 * such as PropertiesSession can reach a context without being handed one.
 */
package app.myApps;

/**
 * The app's Application, named in the manifest. Holds the credentials of the last connect and
 * the context that PropertiesSession keeps its values in.
 */
public class Application extends android.app.Application {

    public static String User;
    public static String Pass;
    static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
