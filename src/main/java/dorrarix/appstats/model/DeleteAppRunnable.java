/*
 * Deletes every stored App row whose mID matches the given app's ID, inside one Realm transaction
 * on whichever thread calls run. The deleteAllFromRealm result goes to the optional listener, or
 * the exception message on failure. The Realm instance is closed in the finally block whatever the
 * outcome.
 */
package dorrarix.appstats.model;

import io.realm.Realm;
import io.realm.RealmResults;

final class DeleteAppRunnable implements Runnable {
    final App app;
    final App.OnDeleteAppListener listener;

    DeleteAppRunnable(App app, App.OnDeleteAppListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void run() {
        Realm instance = null;
        try {
            instance = Realm.getDefaultInstance();
            instance.beginTransaction();
            RealmResults<App> resultList = instance.where(App.class).equalTo("mID", Integer.valueOf(app.getID())).findAll();
            boolean result = resultList.deleteAllFromRealm();
            instance.commitTransaction();

            if (listener != null) {
                listener.onDeleted(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onFailed(ex.getMessage());
            }
        } finally {
            if (instance != null) {
                instance.close();
            }
        }
    }
}
