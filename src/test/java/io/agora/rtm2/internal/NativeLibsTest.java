/*
 * Checks that the native libraries load and that getNativeLibFullPath turns a name into
 * lib<name>.so. A folder that is neither null nor empty is put in front with exactly one
 * separator, whether or not it already ends in one.
 */
package io.agora.rtm2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class NativeLibsTest {

    @Test
    public void loadsAndBuildsTheLibraryPath() {
        assertTrue(RtmClientImpl.initializeNativeLibs());
        assertEquals("libagora-rtm-sdk.so", RtmClientImpl.getNativeLibFullPath(null, "agora-rtm-sdk"));
        assertEquals("libx.so", RtmClientImpl.getNativeLibFullPath("", "x"));
        String folder = File.separator + "libs";
        assertEquals(folder + File.separator + "libx.so", RtmClientImpl.getNativeLibFullPath(folder, "x"));
        assertEquals(folder + File.separator + "libx.so", RtmClientImpl.getNativeLibFullPath(folder + File.separator, "x"));
    }
}
