/*
 * Checks that pressing Start in connect mode makes the emulator report a platform request for the
 * demo user's page.
 */
package imageUP;

import org.junit.Test;

public class ConnectTest {

    @Test
    public void startAsksTheDeviceToOpenTheUsersPage() throws Exception {
        MidletRun run = new MidletRun("connect");
        run.press("Start");
        MidletRun.waitFor("the platform request", () -> run.messages.contains(
                "MIDlet requests that the device handle the following URL: http://www.uploads.example/users/demo"));
    }
}
