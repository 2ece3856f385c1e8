package dimension;

/** A dimension with an exact number of pixels. */
public final class PixelDimension {

	public final int px;

	/** Creates a new pixel dimension. */
	public PixelDimension(int px) {
		// The field is set before the check, but a zero or negative size still throws, so no
		// instance exists with px below 1.
		this.px = px;
		if (px <= 0) {
			throw new IllegalArgumentException("px must be > 0.");
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof PixelDimension other) {
			return this.px == other.px;
		}

		return false;
	}

	@Override
	public final int hashCode() {
		// Equal px values give equal hashes, which keeps hashCode consistent with equals.
		return px;
	}

	@Override
	public final String toString() {
		return String.valueOf(px);
	}
}
