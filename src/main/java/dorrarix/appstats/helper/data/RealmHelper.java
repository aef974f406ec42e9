/*
 * Reads and writes App objects in the default Realm. The two getApp lookups run on the caller's
 * thread and build their result while the realm is still open. saveApps, saveApp and deleteApp
 * each start a new thread with its own Realm instance, run one transaction and close that instance
 * in finally. The single-app writes report success or failure through the listener interfaces, on
 * that worker thread.
 */
package dorrarix.appstats.helper.data;

import dorrarix.appstats.model.App;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class RealmHelper {
    /**
     * get Watched App from realm db synchronously
     *
     * @param packageName
     * @return App
     */
    public static App getApp(String packageName) {
        // Each call opens and closes its own instance; nothing is cached between calls.
        Realm realm = Realm.getDefaultInstance();
        try {
            App app = realm.where(App.class).equalTo("mPackageName", packageName).findFirst();
            // The new App is built inside the return expression, before finally closes the realm,
            // so it is made from the live query row; the result is null when no App has this
            // package name.
            return app != null ? new App(app) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * get Watched App fron realm db synchronously
     *
     * @param id
     * @return App
     */
    public static App getApp(int id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Matches the mID field; findFirst picks one row if several share the ID.
            App app = realm.where(App.class).equalTo("mID", id).findFirst();
            return app != null ? new App(app) : null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * save Watched Apps to realm db asynchronously
     *
     * @param apps
     */
    public static void saveApps(final List<App> apps) {
        // Returns at once, and the caller gets no signal when the write finishes or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    // All apps go into one transaction, so either every insertOrUpdate commits, or
                    // an exception cancels the transaction and none of them do.
                    for (App app: apps) {
                        realm.insertOrUpdate(app);
                    }
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Variant with no listener, so success and failure go unreported.
     */
    public static void saveApp(App app) {
        saveApp(app, null);
    }
    /**
     * save Watched App to realm db asynchronously
     *
     * @param app
     * @param listener
     */
    public static void saveApp(final App app, final onSaveAppListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    realm.insertOrUpdate(app);
                    realm.commitTransaction();
                    // The listener runs on the worker thread after the commit, not on the caller's
                    // or the UI thread, so updating views from it needs a hop to the main thread.
                    if (listener != null) {
                        listener.onAppSaved(new App(app));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // e.getMessage() may be null, so onFailed can receive null.
                        listener.onFailed(e.getMessage());
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }).start();

    }

    /**
     * Callbacks for saveApp, both invoked on its background thread.
     */
    public interface onSaveAppListener {
        void onAppSaved(App app);

        void onFailed(String error);
    }

    public interface OnDeleteAppListener {
        void onDeleted(boolean isDeleted);

        void onFailed(String error);
    }

    /**
     * delete Watched App from realm data asynchronously
     *  @param app
     * @param listener
     */
    public static void deleteApp(final App app, final OnDeleteAppListener listener) {
        // delete from realm db
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    // Queries inside the transaction by app.getID(), so every stored App with that
                    // ID is removed together.
                    RealmResults<App> apps = realm.where(App.class).equalTo("mID", app.getID()).findAll();
                    boolean isDeleted = apps.deleteAllFromRealm();
                    realm.commitTransaction();
                    if (listener != null) {
                        // Reports the boolean from deleteAllFromRealm, only after the commit has
                        // succeeded.
                        listener.onDeleted(isDeleted);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed(e.getMessage());
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }).start();
    }
}
