/*
 * Writes a raw list of App objects to the default Realm with insertOrUpdate in one transaction, so
 * rows whose primary key already exists are overwritten. On any exception the open transaction is
 * cancelled, nothing from the batch is committed, and the error is only printed.
 */
package dorrarix.appstats.model;

import io.realm.Realm;

import java.util.List;

final class InsertAppsRunnable implements Runnable {
    final List apps;

    InsertAppsRunnable(List apps) {
        this.apps = apps;
    }

    @Override
    public void run() {
        Realm instance = null;
        try {
            instance = Realm.getDefaultInstance();
            instance.beginTransaction();
            for (App app : (List<App>)apps) {
                instance.insertOrUpdate(app);
            }
            instance.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (instance != null && instance.isInTransaction()) {
                instance.cancelTransaction();
            }
        } finally {
            if (instance != null) {
                instance.close();
            }
        }
    }
}
