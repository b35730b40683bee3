package io.agora.rtm2.internal;

import io.agora.base.internal.CalledByNative;

/**
 * Out-parameter of a request: native writes the id under which the result will arrive.
 */
public class RequestInfo {
    @CalledByNative
    public long requestId = 0;
}
