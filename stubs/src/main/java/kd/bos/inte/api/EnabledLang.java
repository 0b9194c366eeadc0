// Stand-in of the host platform: a language enabled in the host.
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
