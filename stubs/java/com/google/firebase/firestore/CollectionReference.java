// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, -1);
    }

    /**
     * The argument is used as the id just as given. The library also takes a longer
     * slash-separated path and checks that it names a document.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    /** Stores data under a new random 20-character id. */
    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        DocumentReference doc = document(id.toString());
        firestore.write(path, doc.getId(), (Map<String, Object>) FirebaseFirestore.encode(data));
        return Tasks.forResult(doc);
    }
}
