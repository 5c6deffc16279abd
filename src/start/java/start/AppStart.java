/*
 * Runs as a JUnit test so that Robolectric can host the app. Page.echo is switched on first; then
 * every line of the script file is read up front and handed, in order, to one Host.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): boots the app under Robolectric and plays the script given in
 * -Dscript=FILE line by line, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Page.echo = true;
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            host.run(line);
        }
    }
}
