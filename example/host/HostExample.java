// The example: runs a calls file (-Dcalls=FILE), one line a call, through UniHost, the stand-in
// for the uni-app host. Run it with: mvn test -Dtest=HostExample -Dcalls=example/calls.txt
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        UniHost host = new UniHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                host.run(line);
            }
        }
    }
}
