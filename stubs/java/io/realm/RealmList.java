package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList (the Realm database needs its native library, which runs only on
 * a device). A plain list of models held in a model field; the store copies it element by element.
 */
public class RealmList<E extends RealmModel> extends ArrayList<E> {
}
