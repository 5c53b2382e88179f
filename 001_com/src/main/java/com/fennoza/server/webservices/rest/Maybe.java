/*
 * Wraps a value with a flag recording whether one was given: it is built empty, from an Optional,
 * or through setT, where passing null clears the flag. Jackson omits null fields when serialising.
 */
package com.fennoza.server.webservices.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Optional;

@JsonInclude(Include.NON_NULL)
public class Maybe<T> {

	private boolean set;
	private T t;
	
	public Maybe() {
		this.set = false;
		this.t = null;
	}
	
	public Maybe(Optional<T> t) {
		this.set = t.isPresent();
		this.t = t.orElse(null);
	}
	
	public boolean isSet() {
		return this.set;
	}
	
	public T getT() {
		return this.t;
	}
	
	public void setT(T t) {
		this.t = t;
		this.set = t != null;
	}
	
}
