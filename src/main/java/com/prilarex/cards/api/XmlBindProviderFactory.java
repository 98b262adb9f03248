/*
 * A Guava Supplier of XmlBindProvider instances that declares no methods of its own.
 */
package com.prilarex.cards.api;

import com.google.common.base.Supplier;
import com.prilarex.xml.bind.api.XmlBindProvider;

public interface XmlBindProviderFactory extends Supplier<XmlBindProvider> {
}
