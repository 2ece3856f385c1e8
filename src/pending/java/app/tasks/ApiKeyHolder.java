package app.tasks;

/**
 * Pairs a key with its request code, both fixed at construction.
 */
public final class ApiKeyHolder {

    public final f7.a_2 key;

    public final int requestCode;

    public ApiKeyHolder(f7.a_2 key, int requestCode) {
        i7.r_2.f(key);
        this.key = key;
        this.requestCode = requestCode;
    }

}
