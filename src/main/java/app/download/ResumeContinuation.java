/*
 * Continuation for the suspended ServerRepository.loadModels state machine: on resumption it
 * stores the delivered value and calls loadModels again with itself.
 */
package app.download;

public final class ResumeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

    public final ServerRepository owner;

    /**
     * Value delivered on resumption, which loadModels reads back.
     */
    public Object result;

    /**
     * State-machine position that loadModels reads and advances.
     */
    public int label;

    public ResumeContinuation(ServerRepository serverRepository, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.owner = serverRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the state machine as being resumed
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadModels(this);
    }

}
