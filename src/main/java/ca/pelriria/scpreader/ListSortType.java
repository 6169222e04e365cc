/*
 * Orderings applied by ListingFragment's adapter: unchanged, unread first, or by score.
 */
package ca.pelriria.scpreader;

public enum ListSortType {
    SEQUENTIAL,
    UNREAD_FIRST,
    RATING
}
