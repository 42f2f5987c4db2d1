// Stand-in for the Facebook SDK's HttpMethod (the Graph API is not reached here).
package com.facebook;

public enum HttpMethod {
    POST
}
