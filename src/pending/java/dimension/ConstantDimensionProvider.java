package dimension;

import app.account.AccountFragment;

/**
 * A {@link DimensionProvider} which immediately returns a dimension value, without performing any
 * layout passes.
 */
public final class ConstantDimensionProvider implements DimensionProvider {

	@Override
	public final Object resolve(AccountFragment context) {
		// Don't do any layout passes - we already know our dimension.
		return Callback.DEFAULT;
	}

	@Override
	public final boolean equals(Object obj) {
		// Every instance compares equal, because both sides use the same Callback.DEFAULT.
		return (this == obj)
				|| ((obj instanceof ConstantDimensionProvider)
				&& Callback.DEFAULT.equals(Callback.DEFAULT));
	}

	@Override
	public final int hashCode() {
		// Hashes the same value equals relies on, so all equal instances share one hash.
		return Callback.DEFAULT.hashCode();
	}
}
