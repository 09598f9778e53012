/*
 * Declares two no-argument hooks, one for updating and one for resetting foreign collections.
 */
package com.alrevel.management.types;

public interface ForeignCollectionHolder {
    void updateForeignCollections();

    void resetForeignCollections();
}
