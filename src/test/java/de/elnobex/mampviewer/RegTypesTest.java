package de.elnobex.mampviewer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Service-type descriptions from the shipped CSV. */
@RunWith(RobolectricTestRunner.class)
public class RegTypesTest {

    @Test
    public void describesRegTypesFromTheShippedList() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("World Wide Web HTTP", MAMPViewerApplication.getRegTypeDescription(context, "_http._tcp."));
        assertNull(MAMPViewerApplication.getRegTypeDescription(context, "_mamppro._tcp."));
        // the header (spaces), a row without a name and one without a description are skipped
        assertEquals(Arrays.asList("_afpovertcp._tcp.", "_daap._tcp.", "_ftp._tcp.", "_http._tcp.", "_http._udp.",
                "_https._tcp.", "_ipp._tcp.", "_printer._tcp.", "_ssh._tcp."), MAMPViewerApplication.getListRegTypes(context));
    }
}
