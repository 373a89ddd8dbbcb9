// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    /** A copy of the document's fields, or null when it does not exist. */
    public Map<String, Object> getData() {
        return fields == null ? null : new HashMap<>(fields);
    }

    /** The field as a Timestamp, null when absent; another type throws, as a wrong cast would. */
    public Timestamp getTimestamp(String field) {
        Object value = fields == null ? null : fields.get(field);
        if (value != null && !(value instanceof Timestamp)) throw new RuntimeException("Field '" + field + "' is not a com.google.firebase.Timestamp");
        return (Timestamp) value;
    }
}
