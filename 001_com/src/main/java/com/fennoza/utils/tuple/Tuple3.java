package com.fennoza.utils.tuple;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A <tt>Tuple3</tt> is a triplet of objects.
 *
 * @param <T1> The first type of object stored in this Tuple.
 * @param <T2> The second type of object stored in this Tuple.
 * @param <T3> The third type of object stored in this Tuple.
 *
 */

public class Tuple3<T1, T2, T3> {
    /**  The first element in the Tuple */
    public final T1 one;

    /** The second element in the Tuple */
    public final T2 two;

    /** The third element in the Tuple */
    public final T3 three;

    /**
     *
     * Constructs a new <tt>Tuple3</tt> (triplet)
     * @param aOne - The one (first) object
     * @param aTwo - The two (second) object
     * @param aThree - The three (third) object
     */
    public Tuple3(T1 aOne, T2 aTwo, T3 aThree){
        // Elements are stored as given; null is allowed for any of them.
        one = aOne;
        two = aTwo;
        three = aThree;
    }

    /**
     * Returns a hash code value for the object, built from the three elements.
     *
     * @return a hash code value for this object.
     * @see Object#equals(Object)
     */
    @Override
    public int hashCode() {
        // Uses the same three elements, in the same order, as equals, so equal tuples hash alike;
        // null elements are accepted.
        return new HashCodeBuilder().append(one).append(two).append(three).toHashCode();
    }

     /**
     * Compares this Tuple Object to the provided <tt>Object</tt> for equality.
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        // Also rejects null, since null is not an instance of any type.
        if (!(obj instanceof Tuple3))
            return false;
        if (obj == this)
            return true;

        // Unchecked cast: type arguments are erased, so tuples declared with different types are
        // still compared element by element.
        Tuple3<T1, T2, T3> that = (Tuple3<T1, T2, T3>) obj;
        return new EqualsBuilder().append(one, that.one).append(two, that.two).append(three, that.three).isEquals();
    }

    /**
     * Returns a String representation of this Tuple
     * @return A string representation of this Tuple
     */
    @Override
    public String toString() {
        return "Tuple3{" +
            "one=" + one +
            ", two=" + two +
            ", three=" + three +
            '}';
    }
}
