package dimension;

/** Marker indicating that the size is not known yet. */
public final class UndefinedDimension {

	/**
	 * Shared instance used wherever a size is not yet known.
	 */
	public static final UndefinedDimension UNDEFINED = new UndefinedDimension();

	@Override
	public final String toString() {
		return "Dimension.Undefined";
	}
}
