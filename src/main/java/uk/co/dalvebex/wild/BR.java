package uk.co.dalvebex.wild;

/** Ids of the data-binding variables and properties (the data-binding compiler would generate this class). */
public class BR {
  public static final int _all = 0;
  public static final int viewModel = 1;
}
