// Stand-in for the OpenTok video SDK (com.opentok.android): the real client needs native libraries
// and the vendor's video cloud. Only the members the camera fragment and capturer call; no network.
package com.opentok.android;

public class Stream {
}
