package dimension;

import kotlin.coroutines.Continuation;

/**
 * Supplies a dimension for the given fragment; the result comes back untyped as Object.
 */
public interface DimensionProvider {

	/**
	 * Resolves the dimension value.
	 */
	Object resolve(Continuation context);
}
