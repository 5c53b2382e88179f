// Stand-in for the maker's ConfigDb library interface com.digitalbarriers.configdb.client.ConfigDbClientSupplier:
// gives a ConfigDb client for a content class.
package com.digitalbarriers.configdb.client;

public interface ConfigDbClientSupplier {

    <T> ConfigDbClient<T> get(Class<T> type);
}
