/*
 * Upserts a single App in its own Realm transaction. On success the listener receives a copy made
 * by the App copy constructor, an unmanaged object that remains usable after the instance is
 * closed in finally. Any exception goes to onFailed with its message.
 */
package dorrarix.appstats.model;

import io.realm.Realm;

final class SaveAppRunnable implements Runnable {
    final App app;
    final App.onSaveAppListener listener;

    SaveAppRunnable(App app, App.onSaveAppListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public void run() {
        Realm instance = null;
        try {
            instance = Realm.getDefaultInstance();
            instance.beginTransaction();
            instance.insertOrUpdate(app);
            instance.commitTransaction();

            if (listener != null) {
                listener.onAppSaved(new App(app));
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
