/*
 * Checked exception for a settings cache entry with an unexpected shape.
 */
package com.fennoza.utils.configuration;

@SuppressWarnings("serial")
public class BadCacheNodeException extends Exception
{

}
