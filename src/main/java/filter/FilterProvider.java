package filter;

/**
 * The filter source StudioLib's initialize takes; the Builder hands it none.
 */
public interface FilterProvider {
}
