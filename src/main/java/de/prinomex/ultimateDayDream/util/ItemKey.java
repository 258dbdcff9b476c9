package de.prinomex.ultimateDayDream.util;

import java.util.Objects;

/**
 * Helper class to identify an item by its name and a sub-item key.
 * If a tag is set, the tag identifies the sub-item, otherwise the int index is used.
 *
 */
public class ItemKey {

    private final int index;
    public final int icon, iconLevel, number;
    public final String name;
    private final String tag;

    /**
     * ItemKey constructor
     *
     * @param index the index to identify the sub-item, used if no tag is set
     */
    public ItemKey(final int index, final String name, final int icon, final int iconLevel, final int number,
                   final String tag) {
        this.name = name;
        this.index = index;
        this.icon = icon;
        this.iconLevel = iconLevel;
        this.number = number;
        this.tag = tag;
    }

    /**
     * Two keys are equal when their names match and so do their tags or, without tags, their
     * indexes; icon, iconLevel and number play no part.
     */
    public boolean equals(Object other) {
        if (!(other instanceof ItemKey)) return false;
        final ItemKey o = (ItemKey) other;
        return Objects.equals(name, o.name) && Objects.equals(tag, o.tag)
                && (tag != null || index == o.index);
    }

    /**
     * Name "mail" with index 2 hashes "mail2"; with tag "inbox" it hashes "mailinbox". A null name
     * contributes "null".
     */
    public int hashCode() {
        if (tag == null) {
            return new StringBuilder().append(name).append(index).toString().hashCode();
        } else {
            return new StringBuilder().append(name).append(tag).toString().hashCode();
        }
    }
}
