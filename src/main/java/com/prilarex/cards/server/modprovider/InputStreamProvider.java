/*
 * Supplies module resources by path, together with the class loader to use alongside them.
 */
package com.prilarex.cards.server.modprovider;

import java.io.InputStream;

interface InputStreamProvider {
    ClassLoader getClassLoader();

    InputStream getInputStream(String path);
}
