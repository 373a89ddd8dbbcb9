// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library. The result of
// a query, with its changes since the listener's previous snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library's QuerySnapshot, this one is not Iterable, so a for-each loop directly over
 * the snapshot does not compile; getDocuments must be used.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents = new ArrayList<>();
    private final List<DocumentChange> changes = new ArrayList<>();

    QuerySnapshot(LinkedHashMap<String, Map<String, Object>> now, Map<String, Map<String, Object>> before) {
        for (Map.Entry<String, Map<String, Object>> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(e.getKey(), e.getValue())));
        }
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot doc = new QueryDocumentSnapshot(e.getKey(), e.getValue());
            documents.add(doc);
            Map<String, Object> old = before.get(e.getKey());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
            else if (!old.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
        }
    }

    public List<DocumentSnapshot> getDocuments() {
        return Collections.unmodifiableList(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return Collections.unmodifiableList(changes);
    }
}
