// Stand-in for the Facebook SDK's GraphResponse (the Graph API is not reached here): the answer to
// a request that was not sent.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
