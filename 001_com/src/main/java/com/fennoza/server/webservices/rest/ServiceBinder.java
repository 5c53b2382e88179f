/*
 * Registers a single implementation class against a single service interface for HK2 injection;
 * the generic constructor accepts only implementations that are subtypes of the given interface.
 */
package com.fennoza.server.webservices.rest;

import java.lang.reflect.Type;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class ServiceBinder extends AbstractBinder {

   private final Class<?>  serviceInterface;
   private final Class<?>  implementation;

   public  <I> ServiceBinder(Class<I> serviceInterface, Class<? extends I> implementation){
      this.serviceInterface = serviceInterface;
      this.implementation = implementation;
   }

   @Override
   protected void configure() {
      bind(implementation).to((Type)serviceInterface);
   }
}
