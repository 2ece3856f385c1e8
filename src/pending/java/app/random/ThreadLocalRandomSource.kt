/*
 * Supplies the calling thread's ThreadLocalRandom wherever a Random source is needed.
 */
package app.random

import app.randombase.RandomSourceBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSourceBase() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
