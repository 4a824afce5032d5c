/*
 * Orders ContactItemInterface items by their index string with natural String ordering, which is
 * case-sensitive, so "Z" sorts before "a".
 */
package com.pridatra.ibus.view;

import java.util.Comparator;

/**
 * 比较
 */
public class ContactItemComparator
    implements Comparator<ContactItemInterface>
{
    @Override
    public int compare(ContactItemInterface lhs, ContactItemInterface rhs)
    {
        if (lhs.getItemForIndex() == null || rhs.getItemForIndex() == null)
        {
            // Null index values sort first and equal each other.
            return lhs.getItemForIndex() == null ? (rhs.getItemForIndex() == null ? 0 : -1) : 1;
        }
        else
        {
            return lhs.getItemForIndex().compareTo(rhs.getItemForIndex());
        }
    }
}
