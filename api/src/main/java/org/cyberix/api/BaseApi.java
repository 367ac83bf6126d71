/*
 * Gives each API subclass a logger named after its concrete class.
 */
package org.cyberix.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApi {

    protected final Logger log = LoggerFactory.getLogger(getClass());
}
