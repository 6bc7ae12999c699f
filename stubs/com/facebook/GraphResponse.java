/* Stand-in for the Facebook SDK's GraphResponse (stubs/): handed to a request's callback beside its answer; the
 * project reads only the answer, so it carries nothing else. */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
