/*
 * Carries state for SuspendingLoader.load: d stores the incoming value, sets the top bit of state,
 * then calls load with this object and returns load's result.
 */
package app.imagecache;

public final class SuspendContinuation extends ib.c_2 {
    public gc.f_2 frame;
    public final SuspendingLoader generator;
    public Object result;
    public int state;
    public Object value;

    public SuspendContinuation(SuspendingLoader loader, ib.c_2 continuation) {
        super(continuation);
        this.generator = loader;
    }

    @Override
    public final Object d(Object obj) {
        this.value = obj;
        // OR-ing with Integer.MIN_VALUE sets only the sign bit and leaves the lower bits of state
        // unchanged.
        this.state |= Integer.MIN_VALUE;
        return this.generator.load(this);
    }
}
