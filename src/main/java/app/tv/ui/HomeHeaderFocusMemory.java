/*
 * Stores where focus was in the home header, as a focus section plus a position, with value-based
 * equality.
 */
package app.tv.ui;

public final class HomeHeaderFocusMemory {
    public final FocusSection section;
    public final int position;

    public HomeHeaderFocusMemory(FocusSection section, int position) {
        this.section = section;
        this.position = position;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HomeHeaderFocusMemory)) {
            return false;
        }
        HomeHeaderFocusMemory homeHeaderFocusMemory = (HomeHeaderFocusMemory) obj;
        // Sections are compared with == (identity), and positions as plain ints.
        return this.section == homeHeaderFocusMemory.section && this.position == homeHeaderFocusMemory.position;
    }

    @Override
    public final int hashCode() {
        // The hash is the section hash times 31 plus the position. For example, a section hash of
        // 7 and position 2 give 219. A null section throws NullPointerException here.
        return (this.section.hashCode() * 31) + this.position;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HomeHeaderFocusMemory(section=");
        sb.append(this.section);
        sb.append(", position=");
        return sb.append(this.position).append(')').toString();
    }
}
