/*
 * Immutable pair whose equality and hash come from both elements, either of which may be null, so
 * pairs work as map keys when their parts do.
 */
package com.fennoza.utils.tuple;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A <tt>Tuple2</tt> is a pair of objects.
 *
 * @param <L> The type of the left object.
 * @param <R> The type of the right object.
 */
public class Tuple2<L, R> {
    /** The first element in the Tuple */
    public final L left;

    /** The second element in the Tuple */
    public final R right;

    public Tuple2(L left, R right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public int hashCode() {
        // Uses HashCodeBuilder's default seeds; a null element adds a fixed value instead of
        // throwing.
        return new HashCodeBuilder().append(left).append(right).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. Only element values are compared, never the type
        // parameters, so pairs of different declared types can be equal.
        if (!(obj instanceof Tuple2))
            return false;
        if (obj == this)
            return true;

        Tuple2<?, ?> that = (Tuple2<?, ?>) obj;
        return new EqualsBuilder().append(left, that.left).append(right, that.right).isEquals();
    }

    @Override
    public String toString() {
        return "Tuple2{" +
            "left=" + left +
            ", right=" + right +
            '}';
    }
}
