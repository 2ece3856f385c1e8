package app.auth;

import java.util.List;

import app.collections.ActionBarHelper;
import db.ListUtils;

public abstract class CaptureToolRegistry {
    /**
     * Each AppRule gets three string sets, all in lowercase. The last rule puts two packages under
     * shared name sets, so adding a package only means extending a set.
     */
    public static final List KNOWN_CAPTURE_TOOLS = ListUtils.listOf(new AppRule[] {new AppRule(ActionBarHelper.singleton("tech.httptoolkit.android.v1"),
            ActionBarHelper.singleton("httptoolkit"), ActionBarHelper.singleton("http toolkit")), new AppRule(ActionBarHelper.singleton("com.reqable.android"), ActionBarHelper.singleton("reqable"), ActionBarHelper.singleton("reqable")), new AppRule(ActionBarHelper.singleton("com.guoshi.httpcanary"), ActionBarHelper.singleton("httpcanary"), ActionBarHelper.singleton("httpcanary")), new AppRule(ActionBarHelper.singleton("com.emanuelef.remote_capture"), ActionBarHelper.setOf(new String[] {"remote_capture", "pcapdroid"}), ActionBarHelper.singleton("pcapdroid")), new AppRule(ActionBarHelper.setOf(new String[] {"com.minhui.networkcapture", "app.greyshirts.sslcapture"}), ActionBarHelper.setOf(new String[] {"networkcapture", "sslcapture", "packetcapture"}), ActionBarHelper.setOf(new String[] {"netcapture", "packet capture"}))});

}
