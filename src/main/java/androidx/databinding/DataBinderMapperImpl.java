package androidx.databinding;

/** The mapper DataBindingUtil loads: the app's own mapper (the data-binding compiler would generate this class). */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new uk.co.dalvebex.wild.DataBinderMapperImpl());
  }
}
