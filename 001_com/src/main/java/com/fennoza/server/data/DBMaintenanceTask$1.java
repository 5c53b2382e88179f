/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.fennoza.server.data;

class DBMaintenanceTask$1
{
}
