/*
 * Declares no members, so implementing it adds nothing.
 */
package com.belrito.http.interfaces;

public interface IHttpClientConfigKeys {
}
