// The start of the app on the stand-in phone: plays the script file named by -Dscript, writing its log and
// screenshots into -Dout (default target/run):
// mvn -q test -Dtest=phone.Start -Dsurefire.failIfNoSpecifiedTests=false -Dscript=examples/first-start.txt -Dout=target/run
// The screen, native graphics and the stand-in shadows are set for it and the tests in src/test/resources/robolectric.properties.
package phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void play() throws Throwable {
        String script = Phone.prop("script", null);
        if (script == null) throw new IllegalArgumentException("name the script: -Dscript=FILE");
        Phone phone = new Phone(new File(Phone.prop("out", "target/run")));
        try {
            phone.play(Files.readAllLines(Paths.get(script)).toArray(new String[0]));
        } finally {
            phone.close();
        }
        if (phone.failure != null) throw phone.failure;
    }
}
