package dimension;

import coil.size.Size;

import kotlin.coroutines.Continuation;

/**
 * A {@link DimensionProvider} which immediately returns a dimension value, without performing any
 * layout passes.
 */
public final class ConstantDimensionProvider implements DimensionProvider {

	@Override
	public final Object resolve(Continuation context) {
		// Don't do any layout passes - we already know our dimension.
		return Size.ORIGINAL;
	}

	@Override
	public final boolean equals(Object obj) {
		// Every instance compares equal, because both sides use the same Size.ORIGINAL.
		return (this == obj)
				|| ((obj instanceof ConstantDimensionProvider)
				&& Size.ORIGINAL.equals(Size.ORIGINAL));
	}

	@Override
	public final int hashCode() {
		// Hashes the same value equals relies on, so all equal instances share one hash.
		return Size.ORIGINAL.hashCode();
	}
}
