/*
 * Holds a fixed list of five AppRule entries that describe network-capture apps, each given as
 * three string sets.
 */
package app.auth;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class CaptureToolRegistry {
    /**
     * In each rule the first set holds package names and the other two hold lowercase keywords.
     * The last rule groups two packages under a single entry, so a single rule can match more than
     * one app.
     */
    public static final List<AppRule> KNOWN_CAPTURE_TOOLS = CollectionsKt.listOf(new AppRule[] {new AppRule(SetsKt.setOf("tech.httptoolkit.android.v1"),
            SetsKt.setOf("httptoolkit"), SetsKt.setOf("http toolkit")), new AppRule(SetsKt.setOf("com.reqable.android"), SetsKt.setOf("reqable"), SetsKt.setOf("reqable")), new AppRule(SetsKt.setOf("com.guoshi.httpcanary"), SetsKt.setOf("httpcanary"), SetsKt.setOf("httpcanary")), new AppRule(SetsKt.setOf("com.emanuelef.remote_capture"), SetsKt.setOf(new String[] {"remote_capture", "pcapdroid"}), SetsKt.setOf("pcapdroid")), new AppRule(SetsKt.setOf(new String[] {"com.minhui.networkcapture", "app.greyshirts.sslcapture"}), SetsKt.setOf(new String[] {"networkcapture", "sslcapture", "packetcapture"}), SetsKt.setOf(new String[] {"netcapture", "packet capture"}))});

}
