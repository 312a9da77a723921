package co.draroren.fw.selenium.drivers;

import java.net.URL;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The framework's WebDriver: a RemoteWebDriver on a chromedriver or a Selenium server.
 */
public class DrarorenDriver extends RemoteWebDriver {

    public DrarorenDriver(URL remoteAddress, Capabilities capabilities) {
        super(remoteAddress, capabilities);
    }
}
