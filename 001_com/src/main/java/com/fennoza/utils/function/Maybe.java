/*
 * A function whose apply may throw X; fromFunction lifts a plain Function into it, with
 * NeverThrown as X.
 */
package com.fennoza.utils.function;

import java.util.function.Function;

@FunctionalInterface
public interface Maybe <T, U, X extends Throwable> {
    U apply(T t)  throws X;

    static <A,B> Maybe<A,B,NeverThrown> fromFunction(Function<A,B> function) {
        return function::apply;
    }
    
    final class NeverThrown extends Throwable {

    	/**
    	 * The only constructor throws, so no NeverThrown can be created, and so none can be
    	 * thrown.
    	 */
    	private NeverThrown() {
        	throw new IllegalArgumentException("It's not possible to construct a NeverThrown!");
        }
    }
}
