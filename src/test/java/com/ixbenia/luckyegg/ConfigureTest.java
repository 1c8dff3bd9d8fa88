/*
 * Starts the mod with a chosen config text and checks both the summary it prints and the
 * properties file it writes back. Each test writes its own file before starting, so the output
 * reflects only that input.
 */
package com.ixbenia.luckyegg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigureTest {
    @Test
    void readsNormalisesAndWritesBackTheConfig() throws Exception {
        // Properties parsing skips the space after the separator, so the mod reads 0, which is
        // expected to be raised to 1 second.
        ModHost.start("duration_seconds= 0\ndebug=false\n");
        String printed = ModHost.printed();
        assertTrue(printed.contains("Duration=1 seconds. Debug=false."), printed);

        Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(ModHost.CONFIG)) {
            written.load(reader);
        }
        assertEquals("1", written.getProperty("duration_seconds"));
        assertEquals("false", written.getProperty("debug"));
        // Only the presence of notes is checked, not its text.
        assertNotNull(written.getProperty("notes"));
    }

    @Test
    void aDurationThatIsNotANumberLeavesTheDefaults() throws Exception {
        ModHost.start("duration_seconds=soon\ndebug=false\n");
        String printed = ModHost.printed();
        // A duration that is not a number is expected to drop the whole file: debug=false is
        // ignored too, giving 3600 seconds and Debug=true.
        assertTrue(printed.contains("Could not load config; using 3600 seconds."), printed);
        assertTrue(printed.contains("Duration=3600 seconds. Debug=true."), printed);
    }
}
