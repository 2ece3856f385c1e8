/*
 * An onboarding page identified by title and message resource ids. Equality and hash use those two
 * ids.
 */
package app.tv.ui;

import util.Helpers;

public final class IntroPage extends OnboardingItem {
    public final int titleResId;
    public final int messageResId;

    public IntroPage(int titleResId, int messageResId) {
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IntroPage) {
            IntroPage introPage = (IntroPage) obj;
            return this.titleResId == introPage.titleResId && this.messageResId == introPage.messageResId;
        }
        return false;
    }

    // The image resource is the same for every page.
    @Override
    public final int hashCode() {
        // For example, title 1 and message 2 give ((1*31)+2)*31 = 1023, and the fixed image
        // constant is added to that. The int arithmetic can overflow and wrap.
        return ((this.titleResId * 31) + this.messageResId) * 31 + 2131820544;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IntroPage(titleResId=");
        sb.append(this.titleResId);
        sb.append(", messageResId=");
        // The fixed image id appears in the text only as a literal suffix.
        return Helpers.INSTANCE.appendIntAndString(sb, this.messageResId, ", imageResId=2131820544)");
    }
}
