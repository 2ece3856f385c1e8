/*
 * ThreadLocal whose per-thread initial value depends on type. Type 0 gives Boolean.FALSE, type 1 a
 * strict US-locale HTTP date formatter in UTC, type 2 a zero long, and any other type a new
 * Random.
 */
package app.tasks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public final class ThreadLocalDefault extends ThreadLocal {

    public final int type;

    public ThreadLocalDefault(int type) {
        super();
        this.type = type;
    }

    // the type selects which per-thread default value this instance supplies
    @Override
    public final Object initialValue() {
        switch (this.type) {
            case 0:
                return Boolean.FALSE;
            case 1:
                // SimpleDateFormat is not thread-safe, so each thread gets its own formatter here.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
                simpleDateFormat.setLenient(false);
                simpleDateFormat.setTimeZone(okhttp3.internal.Util.UTC);
                return simpleDateFormat;
            case 2:
                return 0L;
            default:
                return new Random();
        }
    }

}
