// Stand-in of the host platform: the address the client reaches the server at.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("standin.url", "http://localhost/standin");
    }
}
