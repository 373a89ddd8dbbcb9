package androidx.databinding;

/** The app's binding component: it has no instance binding adapters (the data-binding compiler would generate this interface). */
public interface DataBindingComponent {
}
