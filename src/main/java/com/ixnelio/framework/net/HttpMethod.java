/*
 * Enumerates four HTTP request methods as type-safe constants.
 */
package com.ixnelio.framework.net;

public enum HttpMethod {

	GET, POST, PUT, DELETE
}
