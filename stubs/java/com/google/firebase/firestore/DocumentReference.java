// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library.
package com.google.firebase.firestore;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collectionPath + "/" + id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, getPath() + "/" + collectionPath);
    }

    @Override
    public boolean equals(Object o) {
        // Equality here is by path alone. The library also requires the same Firestore instance.
        return o instanceof DocumentReference && ((DocumentReference) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
