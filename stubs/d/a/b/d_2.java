// Stand-in for the deep-link attribution SDK's error (its published SDK needs packages not served
// here).
package d.a.b;

public class d_2 {
    private final String message;

    public d_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
