// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library. A query over
// one collection: documents ordered by id, or by a field (documents without it left out), then
// cut to a limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, String orderField, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
        this.limit = limit;
    }

    public Query orderBy(String field) {
        // Each call replaces the order field, whereas in the library a further orderBy adds a
        // secondary ordering.
        return new Query(firestore, path, field, limit);
    }

    public Query limit(long limit) {
        // Any limit is accepted here: zero gives no documents and a negative one gives no cut. The
        // library throws for a limit that is not positive.
        return new Query(firestore, path, orderField, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run(), Collections.emptyMap()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Listener registration = new Listener(this, listener);
        firestore.listeners.add(registration);
        firestore.main.post(registration::refresh);
        return registration;
    }

    /** The matching documents in order: id -> fields. */
    private LinkedHashMap<String, Map<String, Object>> run() {
        List<Map.Entry<String, Map<String, Object>>> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(path).entrySet()) {
            if (orderField == null || doc.getValue().containsKey(orderField)) docs.add(doc);
        }
        docs.sort((a, b) -> {
            int byField = orderField == null ? 0 : compareValues(a.getValue().get(orderField), b.getValue().get(orderField));
            return byField != 0 ? byField : a.getKey().compareTo(b.getKey());
        });
        LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> doc : docs) {
            if (limit >= 0 && result.size() >= limit) break;
            result.put(doc.getKey(), doc.getValue());
        }
        return result;
    }

    /** Values of different types order null, booleans, numbers, timestamps, strings, then the rest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        // Double.compare puts NaN after every other number, while the library orders NaN before
        // all numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return a == null ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
    }

    /** A snapshot listener: on the main looper it compares the query's documents with what it last
     *  delivered and delivers the changes (the first time, every document as ADDED). */
    static final class Listener implements ListenerRegistration {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> delivered;
        private volatile boolean removed;

        Listener(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void refresh() {
            if (removed) return;
            LinkedHashMap<String, Map<String, Object>> now = query.run();
            boolean first = delivered == null;
            if (!first && now.equals(delivered)) return;
            Map<String, Map<String, Object>> before = first ? Collections.emptyMap() : delivered;
            delivered = now;
            listener.onEvent(new QuerySnapshot(now, before), null);
        }

        @Override
        public void remove() {
            removed = true;
            query.firestore.listeners.remove(this);
        }
    }
}
