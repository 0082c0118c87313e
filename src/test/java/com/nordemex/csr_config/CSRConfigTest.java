package com.nordemex.csr_config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings file that ships in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class CSRConfigTest {
    @Test
    public void settingsAreReadByTheirFourLetters() {
        CSRConfig.loadKeyValuePairs(RuntimeEnvironment.getApplication());
        assertEquals("123456789012", CSRConfig.getValue('G', 'C', 'M', 'I'));
        assertEquals(123456789012L, CSRConfig.getLongValue('G', 'C', 'M', 'I'));
        assertEquals("", CSRConfig.getValue('P', 'K', 'E', 'Y'));
        assertEquals("", CSRConfig.getValue('N', 'O', 'N', 'E'));
        // Text that is no number, and a missing key, read as 0.
        assertEquals(0L, CSRConfig.getLongValue('T', 'W', 'C', 'K'));
        assertEquals(0L, CSRConfig.getLongValue('N', 'O', 'N', 'E'));
        assertEquals("", CSRConfig.z(3));
    }
}
