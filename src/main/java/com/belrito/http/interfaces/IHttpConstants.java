/*
 * Lists the six HTTP methods a request may be set to.
 */
package com.belrito.http.interfaces;

public interface IHttpConstants {

    enum HttpClientMethod {
        GET, POST, PUT, DELETE, OPTIONS, HEAD
    }
}
